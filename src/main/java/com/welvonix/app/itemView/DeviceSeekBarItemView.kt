/*
 * A labelled seek bar row whose title reads "title value unit". bind stores the range and unit,
 * configures the inner seekBarView, and wires two callbacks: live progress updates the title, and
 * the final value goes to the caller. syncValue pushes outside values in but yields while the user
 * is dragging. bind must run before syncValue, because until then min and max are both 0 and every
 * value clamps to 0.
 */
package com.welvonix.app.itemView

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.welvonix.app.databinding.ItemDeviceSeekbarBinding

class DeviceSeekBarItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val binding = ItemDeviceSeekbarBinding.inflate(
        LayoutInflater.from(context), this, true
    )

    private var title = ""
    private var min = 0
    private var max = 0
    private var unit = "℃"

    var onInteractionChanged: ((interacting: Boolean) -> Unit)? = null
        set(value) {
            field = value
            // Forwarded to the seek bar, so a listener assigned here is the one the inner view
            // calls.
            binding.seekBarView.onInteractionChanged = value
        }

    /**
     * coerceIn throws if min is greater than max. For example, bind(min = 16, max = 30, value =
     * 35) shows and starts at 30.
     */
    private fun clampedValue(value: Int): Int = value.coerceIn(min, max)

    private fun updateTitle(value: Int) {
        binding.tvTitle.text = "$title ${clampedValue(value)}$unit"
    }

    fun isInteracting(): Boolean = binding.seekBarView.isInteracting()

    fun setLoading(loading: Boolean) {
        binding.seekBarView.setLoading(loading)
    }

    fun bind(
        title: String,
        min: Int,
        max: Int,
        value: Int,
        unit: String = "℃",
        onSeekFinished: (value: Int) -> Unit
    ) {
        this.title = title
        this.min = min
        this.max = max
        this.unit = unit

        val initial = clampedValue(value)
        updateTitle(initial)

        binding.seekBarView.configure(min, max, initial, unit)
        // Keeps the title text in step while dragging, clamped the same way as the initial value.
        binding.seekBarView.onValueChanged = { progress ->
            updateTitle(progress)
        }
        binding.seekBarView.onSeekFinished = onSeekFinished
    }

    fun syncValue(value: Int) {
        // Drops outside updates during a drag so the thumb is not pulled from under the finger.
        if (isInteracting()) return
        val clamped = clampedValue(value)
        binding.seekBarView.setValue(clamped, animated = false, notify = false)
        updateTitle(clamped)
    }

    fun animateToValue(value: Int, silent: Boolean = true, onComplete: (() -> Unit)? = null) {
        // Passed through unclamped, and the title is not updated here.
        binding.seekBarView.animateToValue(value, silent, onComplete)
    }
}
