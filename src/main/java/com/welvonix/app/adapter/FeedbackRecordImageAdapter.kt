/*
 * Shows a list of image paths as center-cropped thumbnails in a RecyclerView, loading each through
 * Glide after resolveImageUrl turns it into a full address. Each row reports its position to the
 * optional click callback, so the caller can map the tap back to imageUrls.
 */
package com.welvonix.app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.welvonix.app.databinding.ItemFeedbackRecordImageBinding

class FeedbackRecordImageAdapter(
    private val imageUrls: List<String>,
    private val onImageClick: ((position: Int) -> Unit)? = null
) : RecyclerView.Adapter<FeedbackRecordImageAdapter.ImageViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val binding = ItemFeedbackRecordImageBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ImageViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        holder.bind(imageUrls[position], position)
    }

    override fun getItemCount(): Int = imageUrls.size

    inner class ImageViewHolder(
        private val binding: ItemFeedbackRecordImageBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(url: String, position: Int) {
            Glide.with(binding.imageView.context)
                .load(resolveImageUrl(url))
                .centerCrop()
                .into(binding.imageView)

            // The listener captures the position passed at bind time. When onImageClick is null, a
            // tap does nothing.
            binding.root.setOnClickListener {
                onImageClick?.invoke(position)
            }
        }
    }

    companion object {
        /**
         * 将相对路径转换为完整URL
         * 以"/"开头的路径直接拼接基础地址，其他相对路径拼接到 /file/ 下
         * 或者已经是完整URL，直接返回
         */
        fun resolveImageUrl(path: String): String {
            // Absolute http or https paths pass through unchanged. A path such as "/img/a.png" is
            // appended directly to the fixed base address, while "img/a.png" is placed under its
            // /file/ segment.
            return when {
                // 如果已经是完整URL，直接返回
                path.startsWith("http://") || path.startsWith("https://") -> path
                // 如果是相对路径，拼接基础URL
                path.startsWith("/") -> "https://media.service.example$path"
                else -> "https://media.service.example/file/$path"
            }
        }
    }
}
