/*
 * Shows a full-width sheet pinned to the bottom of the screen, with an optional title, one row per
 * entry in list and a cancel row. Callers set title, list and onItemClick before the dialog is
 * first shown, because onCreate reads them once to build the rows. Tapping a row reports its index
 * and entry, then closes the sheet.
 */
package com.welvonix.app.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.welvonix.app.R
import com.welvonix.app.databinding.DialogActionSheetBinding
import com.welvonix.app.databinding.ItemActionSheetBinding
import com.welvonix.app.entity.dialog.SheetEntity

/**
 * 适用于底部弹出选择的弹窗
 */
class ActionSheetDialog : Dialog {

    constructor(context: Context) : super(context, R.style.DialogSheetTheme)
    constructor(context: Context, themeResId: Int) : super(context, themeResId)

    private var _binding: DialogActionSheetBinding? = null
    private val binding: DialogActionSheetBinding
        get() = _binding!!

    /**
     * An empty string hides both the title and its divider.
     */
    var title: String = "请选择操作"
    var list: List<SheetEntity> = emptyList()
    var onItemClick: ((index: Int, item: SheetEntity) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _binding = DialogActionSheetBinding.inflate(layoutInflater)
        setContentView(binding.root)

        window?.apply {
            val lp = attributes
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.gravity = android.view.Gravity.BOTTOM
            attributes = lp
        }

        setupViews()
        setupClickListeners()
    }

    private fun setupViews() {
        // 标题
        if (title.isEmpty()) {
            binding.tvTitle.visibility = View.GONE
            binding.divider.visibility = View.GONE
        } else {
            binding.tvTitle.text = title
        }

        // 动态添加列表项
        binding.llContent.removeAllViews()
        // Each row captures its own index and item, so the first entry reports index 0; a null
        // title shows as blank text.
        list.forEachIndexed { index, item ->
            val itemBinding = ItemActionSheetBinding.inflate(layoutInflater, binding.llContent, false)
            itemBinding.tvLabel.text = item.title ?: ""
            // The callback runs first and the sheet closes afterwards, so every row tap closes the
            // sheet whether or not onItemClick is set.
            itemBinding.root.setOnClickListener {
                onItemClick?.invoke(index, item)
                dismiss()
            }
            binding.llContent.addView(itemBinding.root)
        }
    }

    private fun setupClickListeners() {
        binding.llCancel.setOnClickListener {
            dismiss()
        }
    }

    override fun dismiss() {
        super.dismiss()
        _binding = null
    }
}
