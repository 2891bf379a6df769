/*
 * Wraps an inner slider from a bound layout with min/max labels and a value bubble shown in a
 * PopupWindow above the thumb. Public calls go through setValue, which snaps and clamps the value,
 * stores it in internalValue and forwards it to the slider. The slider reports back through
 * callbacks registered once in init, and these keep internalValue, the tracking and animating
 * flags and the bubble in step. While a drag or animation runs, setValue without force is ignored.
 * animateToValue keeps a completion listener that runs when the slider's animation ends, or at
 * once if none started.
 */
package com.welvonix.app.components

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.welvonix.app.R
import com.welvonix.app.databinding.ViewSeekBarBinding
import kotlin.math.roundToInt

class SeekBarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val binding = ViewSeekBarBinding.inflate(LayoutInflater.from(context), this, true)
    private val bubbleTextColor = 0xFF1A3F82.toInt()
    /**
     * Pixel sizes come from dp through the screen density; for example 61 dp at density 2.0 gives
     * 122 px.
     */
    private val bubbleWidthPx by lazy { dp(61f).roundToInt() }
    private val bubbleHeightPx by lazy { dp(70f).roundToInt() }
    private val bubbleView: TextView = TextView(context).apply {
        setBackgroundResource(R.mipmap.bubble_bg)
        gravity = Gravity.CENTER
        includeFontPadding = false
        setTextColor(bubbleTextColor)
        setPadding(0, 0, 0, dp(4f).roundToInt())
        minWidth = bubbleWidthPx
        minHeight = bubbleHeightPx
        layoutParams = FrameLayout.LayoutParams(bubbleWidthPx, bubbleHeightPx)
    }
    /**
     * The popup takes no touches and no focus, so the slider underneath keeps receiving the drag;
     * with clipping off it may extend past the screen edges near the ends of the track.
     */
    private val bubblePopup = PopupWindow(bubbleView, bubbleWidthPx, bubbleHeightPx, false).apply {
        isClippingEnabled = false
        isTouchable = false
        isFocusable = false
    }
    private var internalValue: Int = 0
    private var sliderTracking: Boolean = false
    private var sliderAnimating: Boolean = false
    /**
     * True while a silent animateToValue is pending, so the slider's seek-finished event is not
     * passed on; finishAnimateToValue clears it.
     */
    private var suppressSeekFinished: Boolean = false
    private var animateCompleteListener: (() -> Unit)? = null
    /**
     * Last text and position shown, so spans are rebuilt and the popup is moved only on a change;
     * Int.MIN_VALUE means no position yet.
     */
    private var lastBubbleText: String? = null
    private var lastBubbleX: Int = Int.MIN_VALUE
    private var lastBubbleY: Int = Int.MIN_VALUE
    
    // 配置属性
    var max: Int = 100
        private set
    var min: Int = 0
        private set
    var step: Int = 1
        private set
    var unit: String = "℃"
        private set

    // 回调
    var onValueChanged: ((Int) -> Unit)? = null
    var onSeekFinished: ((Int) -> Unit)? = null
    var onInteractionChanged: ((Boolean) -> Unit)? = null
    
    /**
     * Assigning value is a silent, unanimated setValue, so it is likewise dropped while the user
     * drags or an animation runs.
     */
    var value: Int
        get() = internalValue
        set(v) {
            setValue(v, animated = false, notify = false)
        }

    init {
        orientation = VERTICAL
        updateLabels()
        setupSliderCallbacks()
        binding.sliderView.min = min
        binding.sliderView.max = max
        binding.sliderView.step = step
        binding.sliderView.tapAnimationMoveDurationMs = 1000L
        binding.sliderView.tapAnimationStartDelayMs = 300L
        binding.sliderView.tapAnimationEndDelayMs = 300L
        // Starts at min without firing callbacks, so listeners attached later see no initial
        // event.
        setValue(min, animated = false, notify = false)
    }

    /**
     * 配置滑块参数
     * @param min 最小值
     * @param max 最大值
     * @param value 当前值
     * @param unit 单位
     */
    fun configure(min: Int, max: Int, value: Int? = null, unit: String = "℃") {
        this.min = min
        this.max = max
        // This overload always resets step to 1, so a step set by the other overload does not
        // carry over.
        this.step = 1
        this.unit = unit
        
        updateLabels()
        binding.sliderView.min = this.min
        binding.sliderView.max = this.max
        binding.sliderView.step = this.step
        
        // A null value starts at min; any value is then snapped and clamped inside setValue.
        val finalValue = value ?: min
        setValue(finalValue, animated = false, notify = false)
    }

    /**
     * 配置滑块参数（带步长）
     * @param min 最小值
     * @param max 最大值
     * @param value 当前值
     * @param step 步长
     * @param unit 单位
     */
    fun configure(min: Int, max: Int, step: Int, value: Int? = null, unit: String = "℃") {
        this.min = min
        this.max = max
        // Steps below 1 become 1, so snapping in clampedValue never divides by zero.
        this.step = step.coerceAtLeast(1)
        this.unit = unit
        
        updateLabels()
        binding.sliderView.min = this.min
        binding.sliderView.max = this.max
        binding.sliderView.step = this.step
        
        val finalValue = value ?: min
        setValue(finalValue, animated = false, notify = false)
    }

    fun setLoading(loading: Boolean) {
        binding.sliderView.isLoading = loading
    }

    /**
     * 设置值
     * @param newValue 新值
     * @param animated 是否使用动画
     * @param notify 是否触发回调
     * @param force 交互中是否仍强制设置
     */
    fun setValue(
        newValue: Int,
        animated: Boolean = false,
        notify: Boolean = true,
        force: Boolean = false
    ) {
        // Mid-drag or mid-animation the call is dropped unless force is true, so outside updates
        // do not move the thumb under the user's finger.
        if (isInteracting() && !force) {
            return
        }

        val sanitizedValue = clampedValue(newValue)
        // For a plain move this is stored before the slider is told. If the slider echoes the same
        // value through onValueChanged, the equality check there then skips a second outer callback.
        if (!animated) internalValue = sanitizedValue
        binding.sliderView.setValue(sanitizedValue, animated, notify)

        // For an animated move, internalValue and the outer callback are left to the slider's
        // onValueChanged handler registered in setupSliderCallbacks.
        if (notify && !animated) {
            onValueChanged?.invoke(sanitizedValue)
        }
    }
    
    /**
     * 动画到指定值
     * @param newValue 目标值
     * @param silent 是否静默（不触发回调）
     * @param onComplete 完成回调
     */
    fun animateToValue(newValue: Int, silent: Boolean = true, onComplete: (() -> Unit)? = null) {
        // A new call replaces any listener still pending from an earlier call, and that earlier
        // listener then never runs.
        animateCompleteListener = onComplete
        suppressSeekFinished = silent
        // notify stays true, so progress still reaches onValueChanged; silent only suppresses
        // onSeekFinished.
        setValue(newValue, animated = true, notify = true)
        // If no animation started (for example, already at the target), no animating-ended event
        // will come, so the call completes here.
        if (!binding.sliderView.isAnimating) {
            finishAnimateToValue()
        }
    }

    private fun finishAnimateToValue() {
        // The flag is cleared before the listener runs, so later seek-finished events reach
        // onSeekFinished again.
        suppressSeekFinished = false
        animateCompleteListener?.invoke()
        animateCompleteListener = null
    }

    private fun setupSliderCallbacks() {
        // Only real changes reach the outer onValueChanged; the bubble follows every reported
        // value while dragging or animating.
        binding.sliderView.onValueChanged = { value ->
            if (internalValue != value) {
                internalValue = value
                onValueChanged?.invoke(value)
            }
            if (sliderTracking || sliderAnimating) {
                showOrUpdateBubble()
            }
        }

        // internalValue is synced even when the event is suppressed; the bubble stays up if a drag
        // or animation is still active.
        binding.sliderView.onSeekFinished = { value ->
            internalValue = value
            if (!suppressSeekFinished) {
                onSeekFinished?.invoke(value)
            }
            if (!sliderTracking && !sliderAnimating) {
                hideBubble()
            }
        }

        // The bubble hides only when both tracking and animating are false; every change is
        // reported through onInteractionChanged.
        binding.sliderView.onTrackingChanged = { isTracking ->
            sliderTracking = isTracking
            if (isTracking || sliderAnimating) {
                showOrUpdateBubble()
            } else {
                hideBubble()
            }
            notifyInteractionChanged()
        }

        binding.sliderView.onAnimatingChanged = { isAnimating ->
            sliderAnimating = isAnimating
            if (isAnimating || sliderTracking) {
                showOrUpdateBubble()
            } else {
                hideBubble()
                // Completion runs only when animateToValue left a silent flag or a listener
                // pending; other animations end without it.
                if (suppressSeekFinished || animateCompleteListener != null) {
                    finishAnimateToValue()
                }
            }
            notifyInteractionChanged()
        }

        // The thumb can move on screen without a value change, so the bubble position is refreshed
        // here as well.
        binding.sliderView.onRenderProgressChanged = {
            if (sliderTracking || sliderAnimating) {
                showOrUpdateBubble()
            }
        }
    }

    fun isInteracting(): Boolean = sliderTracking || sliderAnimating

    private fun notifyInteractionChanged() {
        onInteractionChanged?.invoke(isInteracting())
    }

    private fun updateLabels() {
        binding.tvMin.text = "${min}${unit}"
        binding.tvMax.text = "${max}${unit}"
    }

    private fun clampedValue(rawValue: Int): Int {
        // An empty or inverted range pins every value to min.
        if (max <= min) return min
        val safeStep = step.coerceAtLeast(1)
        val offset = rawValue - min
        // Snaps to the nearest step counted from min, then clamps: with min 16, max 30, step 2,
        // raw 21 gives offset 5, 2.5 rounds to 3, result 22; raw 40 snaps to 40 and clamps to 30.
        val snapped = min + (offset.toFloat() / safeStep).roundToInt() * safeStep
        return snapped.coerceIn(min, max)
    }

    private fun showOrUpdateBubble() {
        val overlayRoot = rootView ?: return
        // During an animation the text follows the slider's currentDisplayValue(); otherwise the
        // stored internalValue.
        val displayValue = if (sliderAnimating) {
            binding.sliderView.currentDisplayValue()
        } else {
            internalValue
        }
        val bubbleValueText = "${displayValue}${unit}"

        if (bubbleValueText != lastBubbleText) {
            bubbleView.text = bubbleText(bubbleValueText)
            lastBubbleText = bubbleValueText
        }

        val sliderLocation = IntArray(2)
        binding.sliderView.getLocationOnScreen(sliderLocation)
        // Screen coordinates: centred on the thumb, e.g. slider x 100, thumb centre 50, width 122
        // gives 89; vertically the bubble height plus 4 dp above the slider's top.
        val bubbleX = (sliderLocation[0] + binding.sliderView.thumbCenterXInView() - bubbleWidthPx / 2f).roundToInt()
        val offsetPx = dp(4f)
        val bubbleY = (sliderLocation[1] - bubbleHeightPx - offsetPx).roundToInt()

        if (bubblePopup.isShowing) {
            if (bubbleX != lastBubbleX || bubbleY != lastBubbleY) {
                // Passing -1 for width and height keeps the popup's current size.
                bubblePopup.update(bubbleX, bubbleY, -1, -1)
                lastBubbleX = bubbleX
                lastBubbleY = bubbleY
            }
        } else if (overlayRoot.windowToken != null) {
            bubblePopup.showAtLocation(overlayRoot, Gravity.NO_GRAVITY, bubbleX, bubbleY)
            lastBubbleX = bubbleX
            lastBubbleY = bubbleY
        }
    }

    private fun bubbleText(raw: String): SpannableString {
        // Text before the first match of unit is set at 26 dp and the unit from there at 17 dp; if
        // unit is not found the whole string gets 26 dp.
        val unitIndex = raw.indexOf(unit).takeIf { it >= 0 } ?: raw.length
        val spannable = SpannableString(raw)
        spannable.setSpan(AbsoluteSizeSpan(26, true), 0, unitIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (unitIndex < raw.length) {
            spannable.setSpan(AbsoluteSizeSpan(17, true), unitIndex, raw.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        spannable.setSpan(ForegroundColorSpan(bubbleTextColor), 0, raw.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }

    private fun hideBubble() {
        if (bubblePopup.isShowing) {
            bubblePopup.dismiss()
        }
        // Clearing the cached position makes the next show record a fresh one.
        lastBubbleX = Int.MIN_VALUE
        lastBubbleY = Int.MIN_VALUE
    }

    override fun onDetachedFromWindow() {
        // Dismissed before detaching so the popup does not outlive the window it was shown on.
        hideBubble()
        super.onDetachedFromWindow()
    }

    private fun dp(value: Float): Float {
        return value * resources.displayMetrics.density
    }
}
