/*
 * Lets the user unbind the email address passed in by the launching screen, using a two-step code
 * exchange. Sending a code stores the server's key in skey and starts a 60-second resend
 * countdown. Verifying posts skey with the typed code and stores the returned key in vkey.
 * unbindEmail then sends vkey to the unbind endpoint and closes the screen on success. The steps
 * must run in that order: verification refuses to start until a code has been sent.
 */
package com.welvonix.app.ui.mine

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.welvonix.app.R
import com.welvonix.app.base.BaseActivity
import com.welvonix.app.databinding.ActivityUnbindEmailBinding
import com.welvonix.app.network.Api
import com.welvonix.app.network.ApiService
import com.welvonix.app.utils.SystemUtil
import com.welvonix.app.utils.VerifyUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class UnbindEmailActivity : BaseActivity() {
    private val binding: ActivityUnbindEmailBinding by lazy {
        ActivityUnbindEmailBinding.inflate(layoutInflater)
    }

    /**
     * Key from the code-send response. It stays empty until a send succeeds, and verification is
     * blocked while it is empty.
     */
    private var skey: String = ""
    /**
     * Key from the verification response, which is the only value unbindEmail sends.
     */
    private var vkey: String = ""
    private var email = ""

    /**
     * Holds the running countdown so a new send can cancel it.
     */
    private var countDownJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // Falls back to an empty string, which both the send and verify paths reject with a
        // warning.
        email = getStringParam("email", "")

        setupViews()
    }

    private fun setupViews() {
        binding.currentEmailText.setText(email)

        binding.unbindBtn.setOnClickListener {
            verifyVerificationCode()
        }

        binding.getVerificationCodeBtn.setOnClickListener {
            sendVerificationCode()
        }
    }

    private fun sendVerificationCode() {
        // Ignores the call while the countdown has the button disabled.
        if (!binding.getVerificationCodeBtn.isEnabled) return

        if (email.isEmpty()) {
            SystemUtil.showWarn(this, "请输入邮箱")
            return
        }

        val params = mapOf(
            "type" to "email_unbind",
            "value" to email,
        )

        SystemUtil.showLoading(this, "发送中...", 1.0)
        lifecycleScope.launch {
            try {
                val response = ApiService.codeSend(this@UnbindEmailActivity, params)
                Log.d("API_SUCCESS", "请求成功: $response")

                // A missing key becomes an empty string, so a later verify attempt is refused as
                // if no code had been sent.
                skey = response.vkey ?: ""
                // Clears any key from an earlier verification once a new code is issued.
                vkey = ""

                SystemUtil.showSucceed(this@UnbindEmailActivity, "验证码已发送")
                startCountDown()
            } catch (e: Api.HttpException) {
                Log.d("API_ERROR", "请求失败: ${e.code} ${e.message}")
            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
            }
        }
    }

    // 发送验证码倒计时
    private fun startCountDown() {
        // Cancelling first keeps two loops from writing to the same button and label.
        countDownJob?.cancel()
        countDownJob = lifecycleScope.launch {
            repeat(60) { second ->
                val remainingSeconds = 60 - second
                binding.getVerificationCodeText.text = "重新获取${remainingSeconds}s"
                binding.getVerificationCodeBtn.isEnabled = false
                binding.getVerificationCodeText.setTextColor(getColor(R.color.black40))
                delay(1000)
            }
            // After the last delay the button is re-enabled and its colour restored.
            binding.getVerificationCodeText.text = "重新获取"
            binding.getVerificationCodeBtn.isEnabled = true
            binding.getVerificationCodeText.setTextColor(getColor(R.color.golden))
        }
    }

    // 验证码核对
    private fun verifyVerificationCode() {
        if (email.isEmpty()) {
            SystemUtil.showWarn(this, "请输入邮箱")
            return
        }

        if (TextUtils.isEmpty(skey)) {
            SystemUtil.showWarn(this, "请获取验证码")
            return
        }

        val verificationCode = binding.verificationCodeInput.text.toString().trim()
        if (verificationCode.isEmpty()) {
            SystemUtil.showWarn(this, "请输入验证码")
            return
        }

        // The format check runs locally, before any network request.
        if (!VerifyUtil.isVerificationCodeValid(verificationCode)) {
            SystemUtil.showWarn(this, "验证码有误")
            return
        }

        val params = mapOf(
            "vkey" to skey,
            "code" to verificationCode,
        )

        SystemUtil.showLoading(this, "验证中...")
        lifecycleScope.launch {
            try {
                val response = ApiService.codeVerify(this@UnbindEmailActivity, params)
                Log.d("API_SUCCESS", "请求成功: $response")

                // An empty key here is still passed on to the unbind request.
                vkey = response.vkey ?: ""

                // Unbinding only starts after the verification request has succeeded.
                unbindEmail()
            } catch (e: Api.HttpException) {
                Log.d("API_ERROR", "请求失败: ${e.code} ${e.message}")
            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
            }
        }
    }

    private fun unbindEmail() {
        val params = mapOf(
            "vkey" to vkey,
        )

        SystemUtil.showLoading(this, "解绑中...")
        lifecycleScope.launch {
            try {
                val response = ApiService.mineUnbind(this@UnbindEmailActivity, params)
                Log.d("API_SUCCESS", "请求成功: $response")

                // finish() is passed as the callback, so the screen closes after the success
                // message.
                SystemUtil.showSucceed(this@UnbindEmailActivity, "解绑成功") {
                    finish()
                }
            } catch (e: Api.HttpException) {
                Log.d("API_ERROR", "请求失败: ${e.code} ${e.message}")

            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
            }
        }
    }

}
