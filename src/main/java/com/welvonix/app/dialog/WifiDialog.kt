/*
 * Shows a dialog for entering a Wi-Fi name, password and alias, prefilled from the connected
 * network and from one name/password pair kept in private shared preferences. The password is
 * filled only when the stored name exactly matches the name, both when the view opens and whenever
 * the name field changes. Confirm trims the three fields, stores the pair if both name and
 * password are non-blank, then passes a map with keys name, password and alias to onConfirmClick
 * and dismisses. The binding is valid only from onCreateView to onDestroyView.
 */
package com.welvonix.app.dialog

import android.app.Dialog
import android.content.SharedPreferences
import android.net.wifi.WifiManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.welvonix.app.R
import com.welvonix.app.databinding.DialogWifiBinding

class WifiDialog : DialogFragment() {

    private var _binding: DialogWifiBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so it is only used from view
     * callbacks.
     */
    private val binding get() = _binding!!

    /**
     * Caller-supplied callbacks; a null callback is skipped and the dialog still dismisses.
     */
    var onConfirmClick: ((Map<String, String>) -> Unit)? = null
    var onCancelClick: (() -> Unit)? = null

    /**
     * Lazy because requireContext only works once attached; first read happens in setupViews.
     */
    private val wifiPrefs: SharedPreferences by lazy {
        requireContext().getSharedPreferences(WIFI_PREFS_NAME, android.content.Context.MODE_PRIVATE)
    }

    override fun getTheme(): Int = R.style.DialogTheme

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = DialogWifiBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupViews()
        setupClickListeners()


    }

    private fun setupViews() {

        //密码输入框
        val currentWifiName = getCurrentWifiName()
        // Example: connected to Home with stored name Home gives the stored password; stored name
        // Office gives an empty string.
        val savedPassword = if (currentWifiName.isNotBlank()) {
            val passwordForCurrentWifi = wifiPrefs.getString(KEY_LAST_WIFI_PASSWORD, "").orEmpty()
            if (wifiPrefs.getString(KEY_LAST_WIFI_NAME, "").orEmpty() == currentWifiName) {
                passwordForCurrentWifi
            } else {
                ""
            }
        } else {
            ""
        }
        if (currentWifiName.isNotBlank()) {
            // Set before the watcher is registered, so this prefill does not trigger it.
            binding.etInputName.setText(currentWifiName)
        }
        if (savedPassword.isNotBlank()) {
            binding.etInputPassword.setText(savedPassword)
            // Places the cursor after the filled password.
            binding.etInputPassword.setSelection(savedPassword.length)
        }
        binding.etInputName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val ssid = s?.toString().orEmpty()
                val remembered = passwordIfRemembered(ssid)
                // Rewrites only when different, so each keystroke does not reset the text and
                // cursor; a non-matching name leaves any typed password as is.
                if (remembered.isNotBlank() && binding.etInputPassword.text.toString() != remembered) {
                    binding.etInputPassword.setText(remembered)
                    binding.etInputPassword.setSelection(remembered.length)
                }
            }
        })
    }

    private fun setupClickListeners() {
        //取消
        binding.btnCancel.setOnClickListener {
            onCancelClick?.invoke()
            dismiss()
        }
        //确定
        binding.btnConfirm.setOnClickListener {
            val name = binding.etInputName.text.toString().trim()
            val password = binding.etInputPassword.text.toString().trim()
            val alias = binding.etInputAlias.text.toString().trim()
            // Runs before the callback; blank entries are not stored, so the previous pair
            // survives.
            rememberCredential(name, password)
            onConfirmClick?.invoke(mapOf("name" to name, "password" to password, "alias" to alias))
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        setStyle(STYLE_NO_TITLE, getTheme())
        // Transparent window background so only the layout's own drawing shows.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCancelable(true)
        dialog.window?.setWindowAnimations(R.style.DialogAnimCenter)
        return dialog
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references once the view is gone.
        _binding = null
    }

    private fun rememberCredential(name: String, password: String) {
        // Only one pair is kept, so each save replaces the last one.
        if (name.isBlank() || password.isBlank()) return
        wifiPrefs.edit()
            .putString(KEY_LAST_WIFI_NAME, name)
            .putString(KEY_LAST_WIFI_PASSWORD, password)
            .apply()
    }

    private fun passwordIfRemembered(ssid: String): String {
        if (ssid.isBlank()) return ""
        val savedName = wifiPrefs.getString(KEY_LAST_WIFI_NAME, "").orEmpty()
        // Match is exact and case-sensitive.
        if (savedName != ssid) return ""
        return wifiPrefs.getString(KEY_LAST_WIFI_PASSWORD, "").orEmpty()
    }

    private fun getCurrentWifiName(): String {
        return runCatching {
            val wifiManager = requireContext().applicationContext.getSystemService(android.content.Context.WIFI_SERVICE) as? WifiManager
            val ssid = wifiManager?.connectionInfo?.ssid.orEmpty()
            // The SSID comes wrapped in quotes, for example "Home" becomes Home; any exception
            // yields empty, and the unknown-SSID placeholder also becomes empty.
            ssid.removePrefix("\"").removeSuffix("\"")
        }.getOrElse { "" }
                .takeUnless { it == "<unknown ssid>" }.orEmpty()
    }

    companion object {
        private const val WIFI_PREFS_NAME = "set_wifi_last_credential"

        private const val KEY_LAST_WIFI_NAME = "name"

        private const val KEY_LAST_WIFI_PASSWORD = "password"
    }

}
