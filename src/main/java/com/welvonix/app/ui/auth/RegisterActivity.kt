/*
 * Collects an account, a verification code and agreement consent for sign-up. The code-request
 * flow is the same as in password recovery: a guard flag, a cancellable 60-second countdown on
 * lifecycleScope, and cancellation in onDestroy. Here, though, the countdown writes straight to
 * the button's own text and colour. verifyAndNext checks the account, whether the code is present,
 * a code length of exactly six and the agreement checkbox, in that order. It stops at the first
 * failure with a toast. When every check passes it shows a success toast and stays on this screen.
 * The agreement and privacy buttons only show toasts.
 */
package com.welvonix.app.ui.auth

import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.welvonix.app.R
import com.welvonix.app.base.BaseActivity
import com.welvonix.app.databinding.ActivityRegisterBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RegisterActivity : BaseActivity() {

    private val binding by lazy { ActivityRegisterBinding.inflate(layoutInflater) }
    /**
     * True while a countdown runs, so taps on the code button do nothing until the loop finishes.
     */
    private var isGettingVerificationCode = false
    /**
     * Referenced so a restarted countdown and onDestroy can both cancel it.
     */
    private var countDownJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setupViews()
    }

    private fun setupViews() {
        binding.getVerificationCodeBtn.setOnClickListener {
            if (isGettingVerificationCode) return@setOnClickListener
            sendVerificationCode()
        }

        binding.nextBtn.setOnClickListener {
            verifyAndNext()
        }

        binding.userAgreementBtn.setOnClickListener {
            Toast.makeText(this, "打开用户服务协议", Toast.LENGTH_SHORT).show()
        }

        binding.privacyPolicyBtn.setOnClickListener {
            Toast.makeText(this, "打开隐私政策", Toast.LENGTH_SHORT).show()
        }
    }

    private fun sendVerificationCode() {
        val account = binding.accountInput.text.toString().trim()

        if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, "请输入账号（邮箱或手机号码）", Toast.LENGTH_SHORT).show()
            return
        }

        Toast.makeText(this, "验证码已发送", Toast.LENGTH_SHORT).show()
        startCountDown()
    }

    // Disables the button for 60 seconds, showing the remaining time each second
    private fun startCountDown() {
        isGettingVerificationCode = true
        // Cancelling any earlier job keeps a single loop in charge of the button's text.
        countDownJob?.cancel()
        countDownJob = lifecycleScope.launch {
            // The button shows 60s down to 1s, one second apart, in grey, and is disabled
            // throughout.
            for (i in 60 downTo 1) {
                binding.getVerificationCodeBtn.text = "${i}s"
                binding.getVerificationCodeBtn.isEnabled = false
                binding.getVerificationCodeBtn.setTextColor(getColor(android.R.color.darker_gray))
                delay(1000)
            }
            // Reached only if the loop completes; a cancelled job leaves the button disabled with
            // its last count.
            isGettingVerificationCode = false
            binding.getVerificationCodeBtn.text = "获取验证码"
            binding.getVerificationCodeBtn.isEnabled = true
            binding.getVerificationCodeBtn.setTextColor(getColor(R.color.golden))
        }
    }

    private fun verifyAndNext() {
        val account = binding.accountInput.text.toString().trim()
        val verificationCode = binding.verificationCodeInput.text.toString().trim()

        if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, "请输入账号（邮箱或手机号码）", Toast.LENGTH_SHORT).show()
            return
        }

        if (TextUtils.isEmpty(verificationCode)) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
            return
        }

        // Length is measured after trimming, so a code with surrounding spaces still counts as six
        // characters.
        if (verificationCode.length != 6) {
            Toast.makeText(this, "验证码格式不正确", Toast.LENGTH_SHORT).show()
            return
        }

        // Consent is checked last, so an empty code is reported before an unticked box.
        if (!binding.agreementCheckbox.isChecked) {
            Toast.makeText(this, "请先阅读并同意用户服务协议和隐私政策", Toast.LENGTH_SHORT).show()
            return
        }

        Toast.makeText(this, "验证成功", Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        countDownJob?.cancel()
    }
}
