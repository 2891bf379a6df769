/*
 * Renders a clickable LinearLayout whose background is a rounded GradientDrawable built once from
 * XML attributes, and whose opacity shows its state. Every constructor funnels into init, which
 * reads the color, corner radius and enabled flag and installs the drawable only for a nonzero
 * color. While enabled, a touch dims the view to 0.6 on press and restores it on release or
 * cancel, and setEnabled sets 0.5 or 1 opacity before delegating.
 */
package com.welvonix.app.components

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout
import com.welvonix.app.R

/**
 * A customizable button view with rounded corners and background color support.
 *
 * This view can be styled via XML attributes such as `radius` and `backgroundColor`.
 * When disabled, it fades with reduced opacity.
 *
 */
open class ButtonView : LinearLayout {
   private var backgroundColor: Int = 0
   private var radius: Float = 0f

   constructor(context: Context) : super(context) {
      init(context, null)
   }

   constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
      init(context, attrs)
   }

   constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
      context, attrs, defStyleAttr
   ) {
      init(context, attrs)
   }

   private fun init(context: Context, attrs: AttributeSet?) {
      attrs?.let {
         val a = context.obtainStyledAttributes(it, R.styleable.ButtonView, 0, 0)
         backgroundColor = a.getColor(R.styleable.ButtonView_backgroundColor, 0)
         // getDimension returns pixels, and the 12f fallback is used as raw pixels, not scaled by
         // density.
         radius = a.getDimension(R.styleable.ButtonView_radius, 12f)
         // Assigning isEnabled goes through the overridden setEnabled, so a button disabled in XML
         // starts at 0.5 opacity.
         isEnabled = a.getBoolean(R.styleable.ButtonView_enabled, true)
         a.recycle()
      }

      val normalDrawable =
         GradientDrawable().apply {
            setColor(backgroundColor)
            cornerRadius = radius
         }

      // A color of 0 counts as unset, so the view keeps whatever background it already had.
      if (backgroundColor != 0) {
         this.background = normalDrawable
      }

      isClickable = true
      isFocusable = true
   }

   override fun onTouchEvent(event: MotionEvent?): Boolean {
      if (!isEnabled) {
         // Disabled views skip the press feedback, so the 0.5 opacity from setEnabled is left
         // untouched.
         return super.onTouchEvent(event)
      }

      when {
         event?.action == MotionEvent.ACTION_DOWN -> {
            alpha = 0.6f
         }

         event?.action == MotionEvent.ACTION_UP || event?.action == MotionEvent.ACTION_CANCEL -> {
            alpha = 1.0f
         }
      }
      return super.onTouchEvent(event)
   }

   override fun setEnabled(enabled: Boolean) {
      alpha = if (enabled) 1f else 0.5f
      super.setEnabled(enabled)
   }
}
