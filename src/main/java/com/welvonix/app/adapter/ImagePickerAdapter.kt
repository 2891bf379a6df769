/*
 * Displays a grid of pickable images with a fixed camera tile at adapter position 0, so every
 * image sits one position after its index in imageList. Taps on images and on the camera tile go
 * to onItemClick and onCameraClick, and the adapter itself never changes the selection. Selection
 * overlays read selectedList whenever a row is bound. notifySelectionChanged compares the old and
 * new selections and sends a payload, so the payload form of onBindViewHolder refreshes only the
 * overlay instead of reloading the picture.
 */
package com.welvonix.app.adapter

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.welvonix.app.R
import com.welvonix.app.databinding.ItemPickerImageBinding

class ImagePickerAdapter(
    private val imageList: List<Uri>,
    private val selectedList: List<Uri>,
    private val showSelectionIndicator: Boolean = true,
    private val onItemClick: (Uri) -> Unit,
    private val onCameraClick: () -> Unit
) : RecyclerView.Adapter<ImagePickerAdapter.ImageViewHolder>() {

    companion object {
        private const val VIEW_TYPE_CAMERA = 0
        private const val VIEW_TYPE_IMAGE = 1
        private const val PAYLOAD_SELECTION_STATE = "payload_selection_state"
    }

    init {
        // Stable ids let RecyclerView match rows to their images across changes. getItemId gives
        // the camera tile Long.MIN_VALUE and each image the hash code of its Uri.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val binding = ItemPickerImageBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ImageViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        when (getItemViewType(position)) {
            VIEW_TYPE_CAMERA -> holder.bindCamera()
            VIEW_TYPE_IMAGE -> {
                // Subtracting the camera tile maps adapter position 3 to imageList[2].
                val imagePosition = position - 1
                holder.bindImage(imageList[imagePosition])
            }
        }
    }

    override fun onBindViewHolder(
        holder: ImageViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // A selection payload on an image row only redraws the mask, badge and number, and leaves
        // the loaded picture in place. Any other payload, or none, falls back to the full bind.
        if (payloads.contains(PAYLOAD_SELECTION_STATE) && getItemViewType(position) == VIEW_TYPE_IMAGE) {
            val imagePosition = position - 1
            holder.bindSelection(imageList[imagePosition])
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun getItemViewType(position: Int) =
        if (position == 0) VIEW_TYPE_CAMERA else VIEW_TYPE_IMAGE

    override fun getItemCount() = imageList.size + 1

    override fun getItemId(position: Int): Long {
        return if (position == 0) {
            Long.MIN_VALUE
        } else {
            imageList[position - 1].hashCode().toLong()
        }
    }

    fun notifySelectionChanged(oldSelected: List<Uri>, newSelected: List<Uri>) {
        // With indicators hidden, no visible part of a row depends on selection, so no rows are
        // refreshed.
        if (!showSelectionIndicator) return

        val oldSelectionMap = buildIndexMap(oldSelected)
        val newSelectionMap = buildIndexMap(newSelected)

        // A Uri counts as changed when it was added, removed or given another order number. For
        // example, going from [a, b] to [b] marks a as removed and moves b from index 1 to 0, so
        // both rows refresh.
        val changedUris = mutableSetOf<Uri>()
        (oldSelectionMap.keys + newSelectionMap.keys).forEach { uri ->
            if (oldSelectionMap[uri] != newSelectionMap[uri]) {
                changedUris.add(uri)
            }
        }

        changedUris.forEach { uri ->
            val index = imageList.indexOf(uri)
            // Uris missing from imageList are skipped. Found ones are shifted by one to account
            // for the camera tile.
            if (index >= 0) {
                notifyItemChanged(index + 1, PAYLOAD_SELECTION_STATE)
            }
        }
    }

    private fun buildIndexMap(selection: List<Uri>): Map<Uri, Int> =
        selection.withIndex().associate { (index, uri) -> uri to index }

    inner class ImageViewHolder(
        private val binding: ItemPickerImageBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Both view types share one holder layout, so this hides every image and selection view a
         * recycled image row may still show.
         */
        fun bindCamera() {
            binding.cameraContainer.visibility = View.VISIBLE
            binding.imageView.visibility = View.GONE
            binding.maskView.visibility = View.GONE
            binding.checkBadge.visibility = View.GONE
            binding.selectIndex.visibility = View.GONE

            // 释放图片资源，避免误用到相机布局
            Glide.with(binding.imageView.context).clear(binding.imageView)

            binding.root.setOnClickListener {
                onCameraClick()
            }
        }

        fun bindImage(uri: Uri) {
            binding.cameraContainer.visibility = View.GONE
            binding.imageView.visibility = View.VISIBLE

            Glide.with(binding.imageView.context)
                .load(uri)
                .centerCrop()
                .into(binding.imageView)

            bindSelection(uri)

            binding.root.setOnClickListener {
                onItemClick(uri)
            }

            if (showSelectionIndicator) {
                binding.checkBadge.setOnClickListener {
                    onItemClick(uri)
                }
            } else {
                binding.checkBadge.setOnClickListener(null)
            }
        }

        fun bindSelection(uri: Uri) {
            // The order of selectedList sets the number shown, so the Uri at index 0 reads "1". An
            // unselected image gets -1 and shows an empty number.
            val selectedIndex = selectedList.indexOf(uri)
            val isSelected = selectedIndex >= 0

            if (showSelectionIndicator) {
                binding.maskView.visibility = View.VISIBLE
                binding.checkBadge.visibility = View.VISIBLE
                binding.selectIndex.visibility = View.VISIBLE

                binding.maskView.alpha = if (isSelected) 0.35f else 0f
                binding.checkBadge.setBackgroundResource(
                    if (isSelected) R.drawable.bg_wechat_picker_badge_selected
                    else R.drawable.bg_wechat_picker_badge_normal
                )
                binding.selectIndex.text = if (isSelected) "${selectedIndex + 1}" else ""
            } else {
                binding.maskView.visibility = View.GONE
                binding.checkBadge.visibility = View.GONE
                binding.selectIndex.visibility = View.GONE
            }
        }
    }
}
