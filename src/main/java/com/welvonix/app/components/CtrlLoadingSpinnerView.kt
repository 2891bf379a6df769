/*
 * Draws a full-circle track with a 115-degree colored arc on top, and rotates the arc by feeding a
 * looping ValueAnimator's 0–360 value into angle and redrawing every frame. setSpinning, window
 * attach and detach, and aggregated visibility changes all route into start and stop, so the
 * animation runs only while the view is attached and shown. start reuses one lazily created
 * animator, and stop cancels it and parks the arc at 0 degrees.
 */
package com.welvonix.app.components

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import com.welvonix.app.R

/**
 * Spinning loader: draw + animate only while visible.
 *
 */
class CtrlLoadingSpinnerView @JvmOverloads constructor(
   context: Context,
   attrs: AttributeSet? = null
) : View(context, attrs) {

   /**
    * 1.5 dp converted to pixels, e.g. 3 px on a density-2 screen.
    */
   private val strokeWidthPx = resources.displayMetrics.density * 1.5f

   private val trackPaint =
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
         style = Paint.Style.STROKE
         strokeWidth = strokeWidthPx
         strokeCap = Paint.Cap.ROUND
         color = 0x14000000
      }
   private val arcPaint =
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
         style = Paint.Style.STROKE
         strokeWidth = strokeWidthPx
         strokeCap = Paint.Cap.ROUND
         color = ContextCompat.getColor(context, R.color.golden_light)
      }
   private var animator: ValueAnimator? = null
   private var angle = 0f
   private val oval = RectF()

   override fun onDraw(canvas: Canvas) {
      super.onDraw(canvas)

      // A stroke is centered on the oval's edge, so insetting by half its width keeps it from
      // being clipped; a 3 px stroke puts the oval 1.5 px inside the bounds.
      val pad = strokeWidthPx / 2f

      oval.set(
         pad, pad,
         width - pad, height - pad
      )

      canvas.drawArc(oval, 0f, 360f, false, trackPaint)
      // The start angle follows the animator, in degrees clockwise from the 3 o'clock position.
      canvas.drawArc(oval, angle, 115f, false, arcPaint)
   }

   fun setSpinning(spinning: Boolean) {
      visibility = if (spinning) VISIBLE else GONE
      if (spinning) start() else stop()
   }

   override fun onAttachedToWindow() {
      super.onAttachedToWindow()
      // Detaching cancels the animator, so reattaching while visible has to start it again.
      if (visibility == VISIBLE) start()
   }

   override fun onDetachedFromWindow() {
      stop()
      super.onDetachedFromWindow()
   }

   override fun onVisibilityAggregated(isVisible: Boolean) {
      super.onVisibilityAggregated(isVisible)

      // isVisible also reflects ancestors and the window; the check on this view's own visibility
      // keeps an INVISIBLE or GONE spinner from spinning.
      if (isVisible && visibility == VISIBLE) start() else stop()
   }

   private fun start() {
      // Calling start on a running animator would restart it from 0 and make the arc jump.
      if (animator?.isRunning == true) return

      if (animator == null) {
         animator =
            ValueAnimator.ofFloat(0f, 360f).apply {
               // One full turn every 900 ms at constant speed, repeating until cancel.
               duration = 900L
               interpolator = LinearInterpolator()
               repeatCount = ValueAnimator.INFINITE
               addUpdateListener {
                  angle = it.animatedValue as Float
                  invalidate()
               }
            }
      }

      animator?.start()
   }

   private fun stop() {
      animator?.cancel()
      // Resetting the angle means a stopped spinner draws the arc at 0 degrees and the next start
      // begins from there.
      angle = 0f
      invalidate()
   }
}
