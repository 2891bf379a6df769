/*
 * Builds a reusable navigation bar: it inflates its own layout, reads the navigation attributes
 * from XML (or uses fixed fallbacks when none are given), styles the title, subtitle, left back
 * area and right icon or text, and then attaches the inflated root as its only child. Color rules
 * layer a general color first and then a more specific per-part color on top, so the specific one
 * wins when both are set. Click handlers look up the left and right listeners only when a click
 * happens, so listeners set after construction still take effect. Public setters change the title,
 * right text and color after inflation.
 */
package com.welvonix.app.components

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.welvonix.app.R
import com.welvonix.app.databinding.ComponentNavBarBinding
import com.welvonix.app.utils.CommonUtil

class NavBarView : ConstraintLayout {
    private var binding: ComponentNavBarBinding? = null
    private var context: Context? = null
    /**
     * Color fields use 0 to mean "not set": every styling step below is skipped for a 0 value, so
     * a fully transparent color can't be applied through attributes.
     */
    private var mBackgroundColor = 0
    private var mTitle: String? = null
    private var mShowBack = true
    private var mColor = 0
    private var mTitleColor = 0
    private var mLeftColor = 0
    private var mRightColor = 0
    private var mShowLeftText = false
    private var mSubTitle: String? = null
    private var mLeftSrc = 0
    private var mRightSrc = 0
    private var mRlRoot: ConstraintLayout? = null
    private var mTvTitle: TextView? = null
    private var mTvSubTitle: TextView? = null
    private var mLlLeft: LinearLayout? = null

    private var textRight: String? = null
    private var mIvLeft: ImageView? = null
    private var mTvLeft: TextView? = null
    private var mIvRight: ImageView? = null
    private var mTvRight: TextView? = null
    /**
     * Left clicks check this when they happen; while it is null and the host is an Activity, a
     * left click goes back instead.
     */
    internal var leftListener: OnClickListener? = null
    private var rightListener: OnClickListener? = null

    constructor(context: Context) : super(context) {
        initView(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView(context, attrs, defStyleAttr)
    }

    private fun initView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        this.context = context
        // Inflated without attaching so the root can be added at the end of initView with explicit
        // match-parent width and wrap-content height.
        binding = ComponentNavBarBinding.inflate(LayoutInflater.from(context), this, false)
        if (attrs != null) {
            // Only the attributes passed in are read, with no default style; the defStyleAttr
            // parameter is not used here.
            val array = context.obtainStyledAttributes(
                attrs, R.styleable.NavBarView, 0, 0
            )
            mShowBack = array.getBoolean(R.styleable.NavBarView_showBack, true)
            mTitle = array.getString(R.styleable.NavBarView_navTitle)
            mColor = array.getColor(R.styleable.NavBarView_navColor, array.resources.getColor(R.color.black))
            mTitleColor = array.getColor(R.styleable.NavBarView_navTitleColor, 0)
            mLeftColor = array.getColor(R.styleable.NavBarView_leftIconColor, 0)
            mShowLeftText = array.getBoolean(R.styleable.NavBarView_showLeftText, false)
            mRightColor = array.getColor(R.styleable.NavBarView_navRightColor, 0)
            mSubTitle = array.getString(R.styleable.NavBarView_navSubTitle)
            mLeftSrc = array.getResourceId(R.styleable.NavBarView_leftIcon, 0)
            mRightSrc = array.getResourceId(R.styleable.NavBarView_rightIcon, 0)
            mBackgroundColor = array.getColor(R.styleable.NavBarView_navBackground, ContextCompat.getColor(context, R.color.transparent))
            textRight = array.getString(R.styleable.NavBarView_navRightText)
            // The TypedArray must be recycled once every value has been copied into fields, which
            // is why all reads happen before this line.
            array.recycle()
        } else {
            // Used when the view is created from code: same defaults as the XML branch, except the
            // title, subtitle and right text become empty strings rather than null.
            mShowBack = true
            mTitle = ""
            mColor = resources.getColor(R.color.black)
            mTitleColor = 0
            mLeftColor = 0
            mShowLeftText = false
            mRightColor = 0
            mSubTitle = ""
            mLeftSrc = 0
            mRightSrc = 0
            mBackgroundColor = resources.getColor(R.color.transparent)
            textRight = ""
        }
        mRlRoot = binding?.rlRoot
        mTvTitle = binding?.baseTvTitle
        mTvSubTitle = binding?.baseTvSubTitle
        mLlLeft = binding?.llLeft
        mIvLeft = binding?.ivLeft
        mTvLeft = binding?.tvLeft
        mIvRight = binding?.ivRight
        mTvRight = binding?.tvRight
        mRlRoot!!.setBackgroundColor(mBackgroundColor)

        // Two layers of color: navColor red with navTitleColor white runs setTextColor(red) and
        // then setTextColor(white), so the title ends up white.
        if (!CommonUtil.isEmpty(mTitle)) {
            mTvTitle!!.text = mTitle
            if (mColor != 0) {
                mTvTitle!!.setTextColor(mColor)
            }
            if (mTitleColor != 0) {
                mTvTitle!!.setTextColor(mTitleColor)
            }
        }

        if (mShowBack) {
            mLlLeft!!.visibility = VISIBLE
            mLlLeft!!.setOnClickListener(object : CommonUtil.OnClickListener() {
                override fun onSingleClick(v: View?) {
                    // Without a left listener, an Activity host simply goes back
                    if (context is Activity && leftListener == null) {
                        (context as Activity).onBackPressed()
                    } else {
                        // With no listener set and a non-Activity context, this safe call does
                        // nothing.
                        leftListener?.onClick(v)
                    }
                }
            })
            // With no leftIcon resource, the built-in left arrow is shown.
            if (mLeftSrc != 0) {
                mIvLeft!!.setImageResource(mLeftSrc)
            } else {
                mIvLeft!!.setImageResource(R.drawable.icon_arrow_left)
            }
            if (mShowLeftText) {
                mTvLeft!!.visibility = VISIBLE
            }
            // Color filter and drawable tint are both applied; the leftIconColor block that
            // follows overrides navColor in the same way as the title.
            if (mColor != 0) {
                mIvLeft!!.setColorFilter(mColor)
                mIvLeft!!.drawable.setTint(mColor)
                mTvLeft!!.setTextColor(mColor)
            }
            if (mLeftColor != 0) {
                mIvLeft!!.setColorFilter(mLeftColor)
                mIvLeft!!.drawable.setTint(mLeftColor)
                mTvLeft!!.setTextColor(mLeftColor)
            }
        } else {
            mLlLeft!!.visibility = GONE
        }

        if (!CommonUtil.isEmpty(mSubTitle)) {
            mTvSubTitle!!.text = mSubTitle
            mTvSubTitle!!.visibility = VISIBLE
        } else {
            mTvSubTitle!!.visibility = GONE
        }

        // Without a right icon the view stays INVISIBLE, so it keeps its space. Empty right text,
        // by contrast, is GONE.
        if (mRightSrc != 0) {
            mIvRight!!.visibility = VISIBLE
            mIvRight!!.setImageResource(mRightSrc)
            if (mColor != 0) {
                mIvRight!!.setColorFilter(mColor)
                mIvRight!!.drawable.setTint(mColor)
            }
            if (mRightColor != 0) {
                mIvRight!!.setColorFilter(mRightColor)
                mIvRight!!.drawable.setTint(mRightColor)
            }
            // The right icon and the right text share one rightListener, so both trigger the same
            // callback.
            mIvRight!!.setOnClickListener(object : CommonUtil.OnClickListener() {
                override fun onSingleClick(v: View?) {
                    if (rightListener != null) {
                        rightListener?.onClick(v)
                    }
                }
            })
        } else {
            mIvRight!!.visibility = INVISIBLE
        }

        if (!CommonUtil.isEmpty(textRight)) {
            mTvRight!!.visibility = VISIBLE
            mTvRight!!.text = textRight
            if (mColor != 0) {
                mTvRight!!.setTextColor(mColor)
            }
            if (mRightColor != 0) {
                mTvRight!!.setTextColor(mRightColor)
            }
            mTvRight!!.setOnClickListener(object : CommonUtil.OnClickListener() {
                override fun onSingleClick(v: View?) {
                    if (rightListener != null) {
                        rightListener?.onClick(v)
                    }
                }
            })
        } else {
            mTvRight!!.visibility = GONE
        }
        // Attaching happens last, after every child has been styled.
        addView(binding?.root, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    fun getRoot() : ConstraintLayout {
        return mRlRoot!!
    }

    fun getBinding(): ComponentNavBarBinding? {
        return binding
    }

    /**
     * Reads the TextView itself, so it reflects both the XML title and any later setTitle call.
     */
    fun getTitle(): String {
        return mTvTitle!!.text.toString()
    }

    /**
     * Only the text changes; colors set earlier stay as they are, and an empty title is still
     * written.
     */
    fun setTitle(title: String?) {
        mTitle = title
        mTvTitle!!.text = title
    }

    /**
     * Unlike initView, this applies no color. New text keeps whatever text color the TextView
     * already has, and each call with text registers a fresh click handler.
     */
    fun setTextRight(text: String?) {
        textRight = text
        if (!CommonUtil.isEmpty(text)) {
            mTvRight!!.visibility = VISIBLE
            mTvRight!!.text = text
            mTvRight!!.setOnClickListener(object : CommonUtil.OnClickListener() {
                override fun onSingleClick(v: View?) {
                    if (rightListener != null) {
                        rightListener?.onClick(v)
                    }
                }
            })
        } else {
            mTvRight!!.visibility = GONE
        }
    }

    /**
     * Replaces every per-part color at once, including titleColor, leftIconColor and navRightColor
     * from XML. The right icon's tint and the subtitle are left unchanged.
     */
    fun setColor(mColor: Int) {
        this.mColor = mColor
        mTvTitle!!.setTextColor(this.mColor)
        mIvLeft!!.setColorFilter(this.mColor)
        mIvLeft!!.drawable.setTint(this.mColor)
        mTvLeft!!.setTextColor(this.mColor)
        mTvRight!!.setTextColor(this.mColor)
    }

    /**
     * Reads the text shown in the right TextView rather than the textRight field.
     */
    fun getTextRight(): String {
        return binding?.tvRight?.text.toString()
    }

    /**
     * Can be called at any time, because the right click handlers read this field only when a
     * click happens.
     */
    fun setRightListener(listener: OnClickListener?) {
        rightListener = listener
    }

    fun setLeftListener(listener: OnClickListener?) {
        leftListener = listener
    }

    /**
     * Declared as a fun interface so that callers can pass a Kotlin lambda to setLeftListener or
     * setRightListener.
     */
    fun interface OnClickListener {
        fun onClick(view: View?)
    }
}
