/*
 * Modal prompt asking the user to go and upgrade, showing the message and, when AppUpdate reports
 * one, the version. A forced dialog cannot be closed by the back key and hides its cancel button,
 * so confirm is the only way out. Touching outside never closes it in either mode. Both buttons
 * dismiss before running their callbacks, and onStart sizes the window to 86% of the screen width.
 */
package com.welvonix.app.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.welvonix.app.R
import com.welvonix.app.databinding.DialogUpgradeBinding
import com.welvonix.app.utils.AppUpdate

class UpgradeDialog(
    context: Context,
    private val message: String,
    private val force: Boolean,
    private val onUpgrade: () -> Unit,
    private val onCancel: (() -> Unit)? = null
) : Dialog(context, R.style.DialogNoParentTheme) {
    private var binding: DialogUpgradeBinding? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DialogUpgradeBinding.inflate(this.layoutInflater).also { setContentView(it.root) }
        setCancelable(!force)
        setCanceledOnTouchOutside(false)
        // A blank or whitespace-only message falls back to the default upgrade question.
        binding?.upgradeDialogMessage?.text = message.ifBlank { "是否前往升级？" }
        val version = AppUpdate.version()
        // With an empty version the label keeps the visibility set in the layout.
        if (version.isNotEmpty()) {
            binding?.upgradeDialogVersion?.text = "v$version"
            binding?.upgradeDialogVersion?.visibility = View.VISIBLE
        }
        // Dismiss runs first, so onUpgrade executes with the dialog already closed.
        binding?.upgradeDialogConfirm?.setOnClickListener { dismiss(); onUpgrade() }
        if (force) binding?.upgradeDialogCancel?.visibility = View.GONE
        else binding?.upgradeDialogCancel?.setOnClickListener { dismiss(); onCancel?.invoke() }
    }

    override fun onStart() {
        super.onStart()
        // Example: a 1080 px wide screen gives 1080 × 0.86 = 928.8, which toInt truncates to 928
        // px; the height wraps the content.
        val width = (context.resources.displayMetrics.widthPixels * 0.86f).toInt()
        window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
    }
}
