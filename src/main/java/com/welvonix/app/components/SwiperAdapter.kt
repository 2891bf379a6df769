/*
 * Feeds a RecyclerView a list that looks endless: the count is Int.MAX_VALUE whenever there is at
 * least one URL, and each position maps back to a URL by taking it modulo the list size. Glide
 * loads each image into the item's ImageView with a grey placeholder and error colour, and a click
 * reports the image index, not the adapter position.
 */
package com.welvonix.app.components

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.welvonix.app.R

class SwiperAdapter(
    private val context: Context,
    private val imageUrls: List<String>,
    private val onItemClickListener: ((Int) -> Unit)? = null
) : RecyclerView.Adapter<SwiperAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_swiper, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // 循环显示图片
        val imageIndex = position % imageUrls.size
        val imageUrl = imageUrls[imageIndex]
        
        Glide.with(context)
            .load(imageUrl)
            .placeholder(R.color.imageGray)
            .error(R.color.imageGray)
            .into(holder.imageView)
        
        // 图片拉伸填满视图
        holder.imageView.scaleType = ImageView.ScaleType.FIT_XY
        
        holder.itemView.setOnClickListener {
            // The listener receives the index within imageUrls, which repeats as the user scrolls.
            onItemClickListener?.invoke(imageIndex)
        }
    }

    override fun getItemCount(): Int {
        // 返回一个很大的数字以支持循环滚动
        return if (imageUrls.isEmpty()) 0 else Int.MAX_VALUE
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.swiper_image_view)
    }
}
