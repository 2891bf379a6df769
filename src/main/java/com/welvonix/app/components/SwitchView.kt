package com.welvonix.app.components

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import com.welvonix.app.R

/**
 * 开关控件（代码绘制）
 *
 * 点击切换状态并回调监听；加载中时滑块上显示转圈，且不响应点击。
 */
class SwitchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val density = resources.displayMetrics.density

    private val trackOffPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.black10)
    }
    private val trackOnPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.golden)
    }
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.white)
    }
    private val spinnerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = density * 1.5f
        strokeCap = Paint.Cap.ROUND
        color = ContextCompat.getColor(context, R.color.golden)
    }
    private val trackRect = RectF()
    private val spinnerRect = RectF()

    private var checked = false
    private var loading = false
    private var listener: ((Boolean) -> Unit)? = null

    /** Thumb position, 0 = off (left) … 1 = on (right). */
    private var thumbProgress = 0f
    private var thumbAnimator: ValueAnimator? = null
    private var spinnerAnimator: ValueAnimator? = null
    private var spinnerAngle = 0f

    init {
        isClickable = true
        isFocusable = true
    }

    /**
     * @param on 目标状态
     * @param animate 是否动画移动滑块
     * @param notify 是否回调监听
     */
    fun setChecked(on: Boolean, animate: Boolean, notify: Boolean) {
        if (checked == on) return
        checked = on
        val target = if (on) 1f else 0f
        thumbAnimator?.cancel()
        if (animate && isAttachedToWindow) {
            thumbAnimator = ValueAnimator.ofFloat(thumbProgress, target).apply {
                duration = 200L
                addUpdateListener {
                    thumbProgress = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        } else {
            thumbProgress = target
            invalidate()
        }
        if (notify) listener?.invoke(on)
    }

    fun setLoading(loading: Boolean) {
        if (this.loading == loading) return
        this.loading = loading
        if (loading) startSpinner() else stopSpinner()
        invalidate()
    }

    fun setOnCheckedChangeListener(listener: ((Boolean) -> Unit)?) {
        this.listener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Default size 51dp x 31dp when wrap_content.
        setMeasuredDimension(
            resolveSize((51 * density).toInt(), widthMeasureSpec),
            resolveSize((31 * density).toInt(), heightMeasureSpec)
        )
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> return true
            MotionEvent.ACTION_UP -> {
                if (event.x in 0f..width.toFloat() && event.y in 0f..height.toFloat()) {
                    performClick()
                }
                return true
            }
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        // A switch that is loading keeps its state until the pending change finishes.
        if (!loading) setChecked(!checked, true, true)
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = (width - paddingLeft - paddingRight).toFloat()
        val h = (height - paddingTop - paddingBottom).toFloat()
        if (w <= 0f || h <= 0f) return
        // The track keeps the 51:31 ratio inside the view and is centred.
        val trackH = minOf(h, w * 31f / 51f)
        val trackW = trackH * 51f / 31f
        val left = paddingLeft + (w - trackW) / 2f
        val top = paddingTop + (h - trackH) / 2f
        trackRect.set(left, top, left + trackW, top + trackH)
        val radius = trackH / 2f

        canvas.drawRoundRect(trackRect, radius, radius, trackOffPaint)
        // The on colour fades in as the thumb moves right.
        trackOnPaint.alpha = (255 * thumbProgress).toInt()
        canvas.drawRoundRect(trackRect, radius, radius, trackOnPaint)

        val inset = 2 * density
        val thumbR = radius - inset
        val cx = left + radius + (trackW - 2 * radius) * thumbProgress
        val cy = top + radius
        canvas.drawCircle(cx, cy, thumbR, thumbPaint)

        if (loading) {
            val r = thumbR * 0.55f
            spinnerRect.set(cx - r, cy - r, cx + r, cy + r)
            canvas.drawArc(spinnerRect, spinnerAngle, 270f, false, spinnerPaint)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (loading) startSpinner()
    }

    override fun onDetachedFromWindow() {
        thumbAnimator?.cancel()
        thumbProgress = if (checked) 1f else 0f
        stopSpinner()
        super.onDetachedFromWindow()
    }

    private fun startSpinner() {
        if (spinnerAnimator?.isRunning == true) return
        spinnerAnimator = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 900L
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                spinnerAngle = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    private fun stopSpinner() {
        spinnerAnimator?.cancel()
        spinnerAnimator = null
        spinnerAngle = 0f
    }
}
