/*
 * Runs the first step of password recovery: the user enters an account, requests a code, then
 * types a six-character code to move on. Requesting a code only checks that the account is
 * non-empty, shows a toast and starts a countdown coroutine on lifecycleScope. The click handler,
 * the countdown and onDestroy share the isGettingVerificationCode flag and countDownJob.
 * verifyAndNext checks its inputs in order and stops with a toast at the first failure. On success
 * it passes the account to ResetPasswordActivity and then finishes.
 */
package com.welvonix.app.ui.auth

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.welvonix.app.R
import com.welvonix.app.base.BaseActivity
import com.welvonix.app.databinding.ActivityForgotPasswordBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ForgotPasswordActivity : BaseActivity() {

    /**
     * Inflated lazily on first access, which happens in onCreate once the activity's
     * layoutInflater is available.
     */
    private val binding by lazy { ActivityForgotPasswordBinding.inflate(layoutInflater) }
    /**
     * Set before the countdown coroutine is launched, so a second tap that arrives before the
     * button is disabled is still ignored.
     */
    private var isGettingVerificationCode = false
    /**
     * Kept so a new countdown can cancel the old one and onDestroy can stop it.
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

        binding.forgotAccountBtn.setOnClickListener {
            Toast.makeText(this, "忘记账号功能开发中", Toast.LENGTH_SHORT).show()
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
        // Cancelling first stops two loops from writing the label and enabled state at the same
        // time.
        countDownJob?.cancel()
        countDownJob = lifecycleScope.launch {
            // The label reads 60s first and 1s last, giving 60 one-second steps before the button
            // comes back.
            for (i in 60 downTo 1) {
                binding.getVerificationCodeText.text = "重新获取${i}s"
                binding.getVerificationCodeBtn.isEnabled = false
                binding.getVerificationCodeText.setTextColor(getColor(R.color.black40))
                // Suspends without blocking the main thread; if the job is cancelled here, the
                // reset lines below never run.
                delay(1000)
            }
            isGettingVerificationCode = false
            binding.getVerificationCodeText.text = "重新获取"
            binding.getVerificationCodeBtn.isEnabled = true
            binding.getVerificationCodeText.setTextColor(getColor(R.color.golden))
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

        // Only the trimmed length is checked, so "12345" and "1234567" are rejected while "abcdef"
        // passes.
        if (verificationCode.length != 6) {
            Toast.makeText(this, "验证码格式不正确", Toast.LENGTH_SHORT).show()
            return
        }

        Toast.makeText(this, "验证成功", Toast.LENGTH_SHORT).show()

        val intent = Intent(this, ResetPasswordActivity::class.java)
        // The key must match what ResetPasswordActivity reads in its onCreate.
        intent.putExtra("account", account)
        startActivity(intent)
        // Finishing removes this screen, so pressing back from the reset screen does not return
        // here.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        countDownJob?.cancel()
    }
}
