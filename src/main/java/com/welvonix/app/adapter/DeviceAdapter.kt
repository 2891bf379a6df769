/*
 * Shows a fixed list of devices in a RecyclerView, one card per entry. onCreateViewHolder inflates
 * a card binding, and onBindViewHolder picks the entity at the given position and passes it to the
 * holder's bind. bind fills the name, cover image, up to three temperature slots and the click
 * handler. The adapter never changes the list, so the count and contents come straight from the
 * constructor.
 */
package com.welvonix.app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.welvonix.app.R
import com.welvonix.app.databinding.ItemDeviceBinding
import com.welvonix.app.entity.device.DeviceEntity
import com.welvonix.app.utils.DeviceVisualLogic

/**
 * 设备列表适配器类
 */
class DeviceAdapter(
    private val deviceList: List<DeviceEntity>,
    private val onItemClick: ((DeviceEntity) -> Unit)? = null
) : RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val binding = ItemDeviceBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return DeviceViewHolder(binding)
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        val device = deviceList[position]
        holder.bind(device)
    }

    override fun getItemCount(): Int = deviceList.size

    /**
     * 设备项ViewHolder
     */
    inner class DeviceViewHolder(
        private val binding: ItemDeviceBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Every view is set again on each call because a recycled holder still shows the previous
         * device's state.
         */
        fun bind(device: DeviceEntity) {
            // 设置设备名称
            binding.deviceName.text = device.nick_name.orEmpty()
                .ifEmpty { device.model_name.orEmpty() }

            // 设置设备图片
            val imageUrl = device.model_cover.orEmpty()
            binding.deviceImage.scaleType = ImageView.ScaleType.FIT_CENTER
            if (imageUrl.isNotBlank()) {
                Glide.with(binding.deviceImage.context)
                    .load(imageUrl)
                    .fitCenter()
                    .placeholder(R.mipmap.product1)
                    .error(R.mipmap.product1)
                    .into(binding.deviceImage)
            } else {
                // Clearing cancels any Glide load still pending for a previous device on this
                // recycled view, so it cannot overwrite the fallback image later.
                Glide.with(binding.deviceImage.context).clear(binding.deviceImage)
                binding.deviceImage.setImageResource(R.mipmap.product1)
            }

            // The same reported unit is passed in both unit positions and also supplies the
            // symbol, so each value and its symbol come from one unit.
            val tempUnit = DeviceVisualLogic.reportedTempUnit(device.temps_unit)
            // A null ui_template is passed as 0, and the realtime values come through
            // controlRealtimeTemps.
            val displayTemps = DeviceVisualLogic.buildRealtimeDisplayTemps(
                device.ui_template ?: 0,
                device.temp_ranges,
                device.controlRealtimeTemps(),
                tempUnit,
                tempUnit,
            )
            val unitSymbol = DeviceVisualLogic.getTempUnitSymbol(tempUnit)

            val tempSlots = listOf(
                Triple(binding.tempItem1, binding.tvTempValue1, binding.tvTempLabel1),
                Triple(binding.tempItem2, binding.tvTempValue2, binding.tvTempLabel2),
                Triple(binding.tempItem3, binding.tvTempValue3, binding.tvTempLabel3),
            )

            // Slots beyond the list's size are hidden, so two display temperatures leave the third
            // slot hidden.
            tempSlots.forEachIndexed { index, (slotView, valueView, labelView) ->
                val temp = displayTemps.getOrNull(index)
                slotView.isVisible = temp != null
                if (temp != null) {
                    valueView.text = "${temp.value}$unitSymbol"
                    labelView.text = temp.label
                }
            }

            // 设置点击事件
            binding.root.setOnClickListener {
                // A null callback makes the click do nothing.
                onItemClick?.invoke(device)
            }
        }
    }
}
