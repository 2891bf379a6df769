/*
 * A two-button ℃/℉ picker. A click goes through select, which ignores it while loading or when
 * that unit is already chosen; otherwise it only reports the requested unit to the callback. The
 * highlighted button changes only when bind is called again with the new unitAct. While loading,
 * the selected button's label is replaced by a spinner. Before bind there is no callback, so
 * clicks do nothing.
 */
package com.welvonix.app.itemView

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.welvonix.app.R
import com.welvonix.app.components.CtrlLoadingSpinnerView
import com.welvonix.app.databinding.ItemDeviceUnitLineBinding
import com.welvonix.app.utils.DeviceVisualLogic.TEMP_UNIT_C
import com.welvonix.app.utils.DeviceVisualLogic.TEMP_UNIT_F

class DeviceUnitLineItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val binding = ItemDeviceUnitLineBinding.inflate(
        LayoutInflater.from(context), this, true
    )

    /**
     * Stays ℃ until bind sets it.
     */
    private var unitAct = TEMP_UNIT_C
    private var loading = false
    private var onUnitChanged: ((Int) -> Unit)? = null

    init {
        // Listeners are attached once here, so each bind only swaps onUnitChanged.
        binding.btnC.setOnClickListener { select(TEMP_UNIT_C) }
        binding.btnF.setOnClickListener { select(TEMP_UNIT_F) }
    }

    fun bind(
        unitAct: Int,
        loading: Boolean = false,
        onUnitChanged: (Int) -> Unit
    ) {
        this.onUnitChanged = onUnitChanged
        // Any code other than TEMP_UNIT_F falls back to TEMP_UNIT_C, so unknown values show ℃
        // selected.
        this.unitAct = if (unitAct == TEMP_UNIT_F) {
            TEMP_UNIT_F
        } else {
            TEMP_UNIT_C
        }
        // Must run after unitAct is set, since setLoading restyles both buttons from unitAct.
        setLoading(loading)
        updateButtons()
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
        updateButtons()
    }

    private fun select(act: Int) {
        if (loading || act == unitAct) return
        onUnitChanged?.invoke(act)
    }

    private fun updateButtons() {
        styleButton(binding.btnC, binding.loadingC, unitAct == TEMP_UNIT_C)
        styleButton(binding.btnF, binding.loadingF, unitAct == TEMP_UNIT_F)
    }

    private fun styleButton(button: TextView, spinner: CtrlLoadingSpinnerView, selected: Boolean) {
        button.setBackgroundResource(
            if (selected) R.drawable.bg_temp_unit_btn_on
            else R.drawable.bg_temp_unit_btn
        )
        button.setTextColor(
            ContextCompat.getColor(context, if (selected) R.color.black else R.color.black35)
        )
        // For example, with ℉ selected and loading on, btnF goes blank with a spinning loader
        // while btnC still reads ℃.
        val showSpinner = loading && selected
        button.text = if (showSpinner) "" else {
            // The identity check picks the label because both buttons share this styling code.
            if (button === binding.btnC) "℃" else "℉"
        }
        spinner.setSpinning(showSpinner)
    }
}
