/*
 * Shows a list of image Uris, one zoomable photo view per item, loaded through Glide without
 * cropping. Holders are recycled, so each bind first returns the view to its unscaled state. This
 * keeps an image from opening at the zoom level another image left behind.
 */
package com.welvonix.app.adapter

import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.welvonix.app.databinding.ItemImageViewerBinding

class ImageViewerAdapter(
    private val imageList: List<Uri>
) : RecyclerView.Adapter<ImageViewerAdapter.ImageViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val binding = ItemImageViewerBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ImageViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        // Positions map directly onto imageList, with no extra leading item.
        holder.bind(imageList[position])
    }

    override fun getItemCount() = imageList.size

    inner class ImageViewHolder(
        private val binding: ItemImageViewerBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(uri: Uri) {
            // 重置缩放
            binding.photoView.setScale(1.0f, true)
            Glide.with(itemView.context)
                .load(uri)
                .into(binding.photoView)
            binding.photoView.setOnPhotoTapListener { _, _, _ ->
            }
        }
    }
}
