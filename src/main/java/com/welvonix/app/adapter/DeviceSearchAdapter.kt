/*
 * Shows found Bluetooth devices, each row with a display name and a cover picture, and reports
 * taps back through onItemClick. The adapter keeps its own mutable copy of the list it was given.
 * submitList swaps that copy's contents and redraws every row. onBindViewHolder reads the copy by
 * position and hands each entry to DeviceViewHolder.bind.
 */
package com.welvonix.app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.welvonix.app.R
import com.welvonix.app.databinding.ItemDeviceSearchBinding
import com.welvonix.app.entity.device.BluetoothDeviceEntity

class DeviceSearchAdapter(
    deviceList: List<BluetoothDeviceEntity>,
    private val onItemClick: ((BluetoothDeviceEntity) -> Unit)? = null
) : RecyclerView.Adapter<DeviceSearchAdapter.DeviceViewHolder>() {

    /**
     * Copied into a new mutable list so submitList can replace the rows without changing the list
     * the caller passed in.
     */
    private val deviceList = deviceList.toMutableList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val binding = ItemDeviceSearchBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return DeviceViewHolder(binding)
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        holder.bind(deviceList[position])
    }

    override fun getItemCount(): Int = deviceList.size

    fun submitList(newList: List<BluetoothDeviceEntity>) {
        deviceList.clear()
        deviceList.addAll(newList)
        // Refreshes every row, since no per-item change is worked out.
        notifyDataSetChanged()
    }

    inner class DeviceViewHolder(
        private val binding: ItemDeviceSearchBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(device: BluetoothDeviceEntity) {
            // 设备名称：优先 nick_name，其次 model_name，最后 dev_sn
            val deviceName = when {
                // isNullOrBlank also skips names made only of spaces, so a nick_name of " " falls
                // through to model_name; with all three missing, the row shows an empty name.
                !device.nick_name.isNullOrBlank() -> device.nick_name
                !device.model_name.isNullOrBlank() -> device.model_name
                else -> device.dev_sn ?: ""
            }
            binding.deviceName.text = deviceName

            // 设备图片，显示 model_cover
            val imageUrl = device.model_cover ?: ""
            
            // 设置图片缩放类型为 FIT_CENTER
            binding.deviceImage.scaleType = ImageView.ScaleType.FIT_CENTER
            
            // A null or blank model_cover skips Glide entirely and shows the bundled product
            // picture at once.
            if (imageUrl.isNotBlank()) {
                Glide.with(binding.deviceImage.context)
                    .load(imageUrl)
                    .fitCenter()
                    .placeholder(R.mipmap.product1)
                    .error(R.mipmap.product1)
                    .into(binding.deviceImage)
            } else {
                // Clearing cancels any load still pending for a recycled row, so an earlier
                // device's cover cannot arrive after the fallback image is set.
                Glide.with(binding.deviceImage.context).clear(binding.deviceImage)
                binding.deviceImage.setImageResource(R.mipmap.product1)
            }

            // The listener is replaced on each bind and captures this bind's device, so a recycled
            // row reports the device it currently shows.
            binding.root.setOnClickListener {
                onItemClick?.invoke(device)
            }
        }
    }
}
