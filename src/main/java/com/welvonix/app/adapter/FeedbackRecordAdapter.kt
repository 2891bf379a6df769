/*
 * Lists past feedback entries, each with its time, its text, an optional strip of attached images
 * and, for stat 2, a reply block. Every row holds a nested RecyclerView for the images. Its layout
 * manager is set once when the holder is made, and bind gives it a fresh
 * FeedbackRecordImageAdapter for the row's filtered image list. A tap on one of those images is
 * passed up through onImageClick together with that filtered list and the tapped index.
 */
package com.welvonix.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.welvonix.app.base.NoScrollFlexboxLayoutManager
import com.welvonix.app.databinding.ItemFeedbackRecordBinding
import com.welvonix.app.entity.mine.FeedbackEntity

/**
 * 反馈记录列表适配器
 */
class FeedbackRecordAdapter(
    private val feedbackList: List<FeedbackEntity>,
    private val onImageClick: ((List<String>, Int) -> Unit)? = null
) : RecyclerView.Adapter<FeedbackRecordAdapter.FeedbackViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeedbackViewHolder {
        val binding = ItemFeedbackRecordBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return FeedbackViewHolder(binding)
    }

    override fun onBindViewHolder(holder: FeedbackViewHolder, position: Int) {
        holder.bind(feedbackList[position])
    }

    override fun getItemCount(): Int = feedbackList.size

    inner class FeedbackViewHolder(
        private val binding: ItemFeedbackRecordBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Runs once per holder, so recycled rows keep their layout manager and bind only swaps the
         * adapter.
         */
        init {
            // 设置 RecyclerView 的布局管理器
            binding.feedbackImages.layoutManager = NoScrollFlexboxLayoutManager(binding.root.context)
            // 禁用 RecyclerView 的嵌套滚动，避免滚动冲突
            binding.feedbackImages.isNestedScrollingEnabled = false
        }

        fun bind(feedback: FeedbackEntity) {
            // 反馈时间
            binding.feedbackTime.text = feedback.add_time ?: ""

            // 反馈内容
            binding.feedbackContent.text = feedback.content ?: ""

            // 反馈图片（过滤空地址）
            val images = feedback.images?.filter { it.isNotEmpty() }
            // Empty strings are dropped before the check, so a list like ["a", "", "b"] shows two
            // images, and a tap on "b" reports index 1 within the filtered list; a null or
            // all-empty list hides the strip.
            if (!images.isNullOrEmpty()) {
                binding.feedbackImages.visibility = View.VISIBLE
                val adapter = FeedbackRecordImageAdapter(images) { position ->
                    onImageClick?.invoke(images, position)
                }
                binding.feedbackImages.adapter = adapter
            } else {
                binding.feedbackImages.visibility = View.GONE
                // Dropping the adapter keeps a recycled row from holding the previous entry's
                // images.
                binding.feedbackImages.adapter = null
            }

            // 根据 stat 控制 reply_time 和 reply_content 的显示
            if (feedback.stat == 2) {
                // stat=2 显示回复信息
                binding.replyLayout.visibility = View.VISIBLE

                // 回复时间
                binding.replyTime.text = feedback.reply_time ?: ""

                // 回复内容
                binding.replyContent.text = feedback.reply_content ?: ""
            } else {
                // 隐藏回复信息
                binding.replyLayout.visibility = View.GONE
            }
        }
    }
}
