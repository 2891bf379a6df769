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

class DeviceUnitLineItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val binding = ItemDeviceUnitLineBinding.inflate(
        LayoutInflater.from(context), this, true
    )

    // 1 = ℃, 2 = ℉
    private var unitAct = 1
    /**
     * While true, taps on either button are ignored.
     */
    private var loading = false
    private var onUnitChanged: ((Int) -> Unit)? = null

    init {
        binding.btnC.setOnClickListener { select(1) }
        binding.btnF.setOnClickListener { select(2) }
    }

    fun bind(
        unitAct: Int,
        loading: Boolean = false,
        onUnitChanged: (Int) -> Unit
    ) {
        this.onUnitChanged = onUnitChanged
        // Any code other than 2 falls back to 1, so unknown values show ℃ selected.
        this.unitAct = if (unitAct == 2) {
            2
        } else {
            1
        }
        setLoading(loading)
        updateButtons()
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
        updateButtons()
    }

    private fun select(act: Int) {
        // unitAct is not changed here. The new unit shows only after the caller calls bind again.
        if (loading || act == unitAct) return
        onUnitChanged?.invoke(act)
    }

    private fun updateButtons() {
        styleButton(binding.btnC, binding.loadingC, unitAct == 1)
        styleButton(binding.btnF, binding.loadingF, unitAct == 2)
    }

    private fun styleButton(button: TextView, spinner: CtrlLoadingSpinnerView, selected: Boolean) {
        button.setBackgroundResource(
            if (selected) R.drawable.bg_temp_unit_btn_on
            else R.drawable.bg_temp_unit_btn
        )
        button.setTextColor(
            ContextCompat.getColor(context, if (selected) R.color.black else R.color.black35)
        )
        // The spinner goes on the currently selected unit, not on the button that was tapped.
        val showSpinner = loading && selected
        button.text = if (showSpinner) "" else {
            // The label is chosen by button identity, so the text is restored once loading ends.
            if (button === binding.btnC) "℃" else "℉"
        }
        spinner.setSpinning(showSpinner)
    }
}
