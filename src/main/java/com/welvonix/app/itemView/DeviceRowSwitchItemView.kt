/*
 * Shows an icon, a title and a switch in one row. bind fills all three and attaches the caller's
 * change callback. setLoading and syncChecked later update only the switch without rebinding.
 */
package com.welvonix.app.itemView

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.welvonix.app.databinding.ItemDeviceRowSwitchBinding

class DeviceRowSwitchItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val binding = ItemDeviceRowSwitchBinding.inflate(
        LayoutInflater.from(context), this, true
    )

    fun bind(
        title: String,
        iconRes: Int,
        isOn: Boolean,
        loading: Boolean = false,
        onSwitchChanged: (isOn: Boolean) -> Unit
    ) {
        binding.tvTitle.text = title
        binding.ivIcon.setImageResource(iconRes)
        binding.switchView.setChecked(isOn, false, false)
        binding.switchView.setLoading(loading)
        binding.switchView.setOnCheckedChangeListener { checked ->
            onSwitchChanged(checked)
        }
    }

    fun setLoading(loading: Boolean) {
        binding.switchView.setLoading(loading)
    }

    fun syncChecked(isOn: Boolean) {
        // Same call as in bind except the second argument is true, so the two paths set the switch
        // state differently.
        binding.switchView.setChecked(isOn, true, false)
    }
}
