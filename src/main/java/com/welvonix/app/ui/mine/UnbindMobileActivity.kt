/*
 * Lets the user unbind their current mobile number in three chained server steps. First, sending a
 * code stores the returned key in skey and starts a 60-second resend countdown. Next, verifying
 * posts skey with the typed code and stores the returned key in vkey. Finally, that vkey alone is
 * posted to unbind, and the screen closes after the success message. Each step runs in
 * lifecycleScope and only logs its failures.
 */
package com.welvonix.app.ui.mine

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.welvonix.app.R
import com.welvonix.app.base.BaseActivity
import com.welvonix.app.databinding.ActivityUnbindMobileBinding
import com.welvonix.app.network.Api
import com.welvonix.app.network.ApiService
import com.welvonix.app.utils.SystemUtil
import com.welvonix.app.utils.VerifyUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class UnbindMobileActivity : BaseActivity() {
    
    private val binding by lazy {
        ActivityUnbindMobileBinding.inflate(layoutInflater)
    }
    /**
     * Holds the running countdown so a new one can cancel it before starting.
     */
    private var countDownJob: Job? = null
    /**
     * Key returned by the send-code call; it stays empty until a code has been sent, which blocks
     * verification.
     */
    private var skey: String = ""
    /**
     * Key returned by the verify call; it is the only value sent to the unbind request.
     */
    private var vkey : String = ""
    private var mobile: String = ""
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // The number comes only from the launching intent and defaults to empty, which both send
        // and verify reject.
        mobile = getStringParam("mobile", "")
        setupViews()
    }
    
    private fun setupViews() {
        // 设置当前手机号
        binding.currentMobileText.setText(mobile)
        
        // 确认解绑按钮
        binding.unbindBtn.setOnClickListener {
            verifyVerificationCode()
        }
        
        // 获取验证码按钮
        binding.getVerificationCodeBtn.setOnClickListener {
            sendVerificationCode()
        }
    }

    private fun sendVerificationCode() {
        // The button stays disabled during the countdown, so this also ignores taps while waiting
        // to resend.
        if (!binding.getVerificationCodeBtn.isEnabled) return

        if (mobile.isEmpty()) {
            SystemUtil.showWarn(this, "请输入手机号")
            return
        }
        val params = mapOf(
            "type" to "mobile_unbind",
            "value" to mobile,
        )

        SystemUtil.showLoading(this, "发送中...", 1.0)
        lifecycleScope.launch {
            try {
                val result = ApiService.codeSend(this@UnbindMobileActivity, params)
                Log.d("API_SUCCESS", "请求成功: $result")
                // A fresh send replaces skey and clears any vkey from an earlier verification.
                skey = result.vkey ?: ""
                vkey = ""
                SystemUtil.showSucceed(this@UnbindMobileActivity, "验证码已发送")
                startCountDown()

            } catch (e: Api.HttpException) {
                Log.d("API_ERROR", "请求失败: ${e.code} ${e.message}")
            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
            }
        }
    }

    private fun startCountDown() {
        // Cancelling first keeps two loops from both updating the label and button state.
        countDownJob?.cancel()
        countDownJob = lifecycleScope.launch {
            // Starting at 60, the label shows 60s down to 1s, once per second, then re-enables
            // after about 60 seconds. The loop stops with the activity because it runs in
            // lifecycleScope.
            var seconds = 60
            while (seconds > 0) {
                binding.getVerificationCodeText.text = "重新获取${seconds}s"
                binding.getVerificationCodeBtn.isEnabled = false
                binding.getVerificationCodeText.setTextColor(getColor(R.color.black40))
                delay(1000)
                seconds--
            }
            // 倒计时结束
            binding.getVerificationCodeText.text = "重新获取"
            binding.getVerificationCodeBtn.isEnabled = true
            binding.getVerificationCodeText.setTextColor(getColor(R.color.golden))
        }
    }

    private fun verifyVerificationCode() {
        if (mobile.isEmpty()) {
            SystemUtil.showWarn(this, "请输入手机号")
            return
        }
        
        // 验证验证码
        if (TextUtils.isEmpty(skey)) {
            SystemUtil.showWarn(this, "请获取验证码")
            return
        }
        val code = binding.verificationCodeInput.text.toString().trim()
        if (code.isEmpty()) {
            SystemUtil.showWarn(this, "请输入验证码")
            return
        }
        // This is a local format check before any request; the server still decides whether the
        // code matches.
        if (!VerifyUtil.isVerificationCodeValid(code)) {
            SystemUtil.showWarn(this, "验证码有误")
            return
        }

        val params = mapOf(
            "vkey" to skey,
            "code" to code
        )
        SystemUtil.showLoading(this, "验证中...")
        lifecycleScope.launch {
            try {
                val result = ApiService.codeVerify(this@UnbindMobileActivity, params)
                Log.d("API_SUCCESS", "请求成功: $result")
                // Unbinding starts only after verification succeeds, using the key that
                // verification just returned.
                vkey = result.vkey ?: ""
                unbindMobile()

            } catch (e: Api.HttpException) {
                Log.d("API_ERROR", "请求失败: ${e.code} ${e.message}")
            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
            }
        }
    }

    private fun unbindMobile() {
        val params = mapOf(
            "vkey" to vkey
        )
        SystemUtil.showLoading(this, "解绑中...")
        lifecycleScope.launch {
            try {
                val result = ApiService.mineUnbind(this@UnbindMobileActivity, params)
                Log.d("API_SUCCESS", "请求成功: $result")
                // The activity closes only after the success message's callback runs.
                SystemUtil.showSucceed(this@UnbindMobileActivity, "解绑成功"){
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
