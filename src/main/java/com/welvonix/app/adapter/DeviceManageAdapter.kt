/*
 * Lists DeviceEntity items as rows with a cover, the model_sn as an ID and a display name, built
 * the same way as the demo card adapter. bind runs for every recycled holder and sets each view it
 * touches, so nothing from a previous device stays on screen.
 */
package com.welvonix.app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.welvonix.app.R
import com.welvonix.app.databinding.ItemDeviceManageBinding
import com.welvonix.app.entity.device.DeviceEntity

class DeviceManageAdapter(
    private val deviceList: List<DeviceEntity>,
    private val onItemClick: ((DeviceEntity) -> Unit)? = null
) : RecyclerView.Adapter<DeviceManageAdapter.DeviceViewHolder>() {

    inner class DeviceViewHolder(private val binding: ItemDeviceManageBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(device: DeviceEntity) {
            val url = device.model_cover ?: ""
            binding.deviceImage.scaleType = ImageView.ScaleType.FIT_CENTER

            // A blank or whitespace-only model_cover skips Glide. A non-blank URL shows product1
            // while loading and also if the load fails.
            if (url.isNotBlank()) {
                Glide
                    .with(binding.deviceImage.context)
                    .load(url)
                    .fitCenter()
                    .placeholder(R.mipmap.product1)
                    .error(R.mipmap.product1)
                    .into(binding.deviceImage)
            } else {
                // 清除旧图并显示默认图
                Glide.with(binding.deviceImage.context).clear(binding.deviceImage)
                binding.deviceImage.setImageResource(R.mipmap.product1)
            }

            // 设置设备ID
            binding.deviceId.text = device.model_sn ?: ""

            // 设置设备名称
            binding.deviceName.text = (device.nick_name ?: "").ifEmpty { device.model_name ?: "" }

            // Replaced on every bind so a click reports the device now shown; with no callback,
            // the tap does nothing.
            binding.root.setOnClickListener {
                onItemClick?.invoke(device)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val binding = ItemDeviceManageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return DeviceViewHolder(binding)
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        holder.bind(deviceList[position])
    }

    override fun getItemCount() = deviceList.size
}
