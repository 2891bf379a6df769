/*
 * Inflates a title and switch row into itself; bind fills the title, sets the switch state and
 * spinner, and installs a new listener, after which setLoading and syncChecked update just the
 * spinner or just the switch position.
 */
package com.welvonix.app.itemView

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.welvonix.app.databinding.ItemDeviceLineSwitchBinding

class DeviceLineSwitchItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val binding = ItemDeviceLineSwitchBinding.inflate(
        LayoutInflater.from(context),
        this,
        true
    )

    fun bind(title: String, isOn: Boolean, loading: Boolean = false, onSwitchChanged: (Boolean) -> Unit) {
        binding.tvTitle.text = title
        binding.switchView.setChecked(isOn, false, false)
        binding.switchView.setLoading(loading)
        binding.switchView.setOnCheckedChangeListener { checked -> onSwitchChanged(checked) }
    }

    fun setLoading(loading: Boolean) {
        binding.switchView.setLoading(loading)
    }

    fun syncChecked(isOn: Boolean) {
        // Passes true as the second setChecked argument, where bind passes false; the third
        // argument is false in both.
        binding.switchView.setChecked(isOn, true, false)
    }
}
