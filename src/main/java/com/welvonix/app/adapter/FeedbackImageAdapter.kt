/*
 * Drives the grid of picked feedback images, with an extra add tile after them while fewer than
 * MAX_IMAGE_COUNT are present. getItemCount and getItemViewType agree on that layout: the add tile
 * exists only at index imageList.size. onCreateViewHolder inflates a different binding for each
 * view type, and ImageViewHolder keeps that type alongside its binding. Taps go out as callbacks:
 * the add tile calls onAddImageClick, and an image row passes its position to onImageClick or
 * onDeleteClick. The adapter reads the caller's list directly rather than a copy.
 */
package com.welvonix.app.adapter

import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

import com.bumptech.glide.Glide
import com.welvonix.app.databinding.ItemFeedbackImageAddBinding
import com.welvonix.app.databinding.ItemFeedbackImageBinding

/**
 * 反馈图片列表适配器
 */
class FeedbackImageAdapter(
    private val imageList: List<Uri?>,
    private val onImageClick: ((Int) -> Unit)? = null,
    private val onAddImageClick: (() -> Unit)? = null,
    private val onDeleteClick: ((Int) -> Unit)? = null
) : RecyclerView.Adapter<FeedbackImageAdapter.ImageViewHolder>() {

    companion object {
        private const val VIEW_TYPE_IMAGE = 1
        private const val VIEW_TYPE_ADD = 2
        /**
         * Public so callers can apply the same cap; at 9 images the add tile disappears.
         */
        const val MAX_IMAGE_COUNT = 9
    }

    /**
     * With 3 images the count is 4 and position 3 is the add tile; with 9 images the count is 9,
     * so position 9 never exists and every row is an image.
     */
    override fun getItemViewType(position: Int): Int {
        // 如果是最后一个位置，且未达到最大数量，显示添加按钮
        return if (position == imageList.size && imageList.size < MAX_IMAGE_COUNT) {
            VIEW_TYPE_ADD
        } else {
            VIEW_TYPE_IMAGE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        return if (viewType == VIEW_TYPE_ADD) {
            // 添加图片按钮（item_feedback_image_add）
            val binding = ItemFeedbackImageAddBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            // The view type is stored with the holder so bind can tell which binding it holds
            // without checking its class.
            ImageViewHolder(binding, viewType)
        } else {
            // 正常图片项（item_feedback_image）
            val binding = ItemFeedbackImageBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            ImageViewHolder(binding, viewType)
        }
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun getItemCount(): Int {
        // 如果图片数量小于最大数量，显示图片数量+1（包括添加按钮）
        // 如果达到最大数量，只显示图片
        return if (imageList.size < MAX_IMAGE_COUNT) {
            imageList.size + 1
        } else {
            imageList.size
        }
    }

    inner class ImageViewHolder(
        private val binding: ViewBinding,
        private val viewType: Int
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(position: Int) {
            if (viewType == VIEW_TYPE_ADD) {
                // 添加图片按钮（item_feedback_image_add），只需设置点击事件
                binding.root.setOnClickListener {
                    onAddImageClick?.invoke()
                }
            } else {
                // 正常图片项（item_feedback_image）
                val imageBinding = binding as ItemFeedbackImageBinding
                // The cast above holds because onCreateViewHolder builds an
                // ItemFeedbackImageBinding for every type other than VIEW_TYPE_ADD, and positions
                // reaching this branch are always below imageList.size.
                val imageUri: Uri? = imageList[position]
                Log.d("FeedbackImageAdapter", "imageUri: $imageUri")
                
                if (imageUri != null) {
                    Glide.with(imageBinding.imageView.context)
                        .load(imageUri)
                        .centerCrop()
                        .into(imageBinding.imageView)
                }

                // 删除按钮
                imageBinding.deleteBtn.setOnClickListener {
                    // The position is the one captured at bind time, so the callback gets the
                    // index into imageList this row was bound with.
                    onDeleteClick?.invoke(position)
                }
                // 图片点击事件
                imageBinding.imageView.setOnClickListener {
                    onImageClick?.invoke(position)
                }
            }
        }
    }
}
