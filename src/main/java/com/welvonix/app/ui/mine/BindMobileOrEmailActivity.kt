/*
 * Lets the user bind a mobile number or email to the account identified by the "token" parameter.
 * Sending a code stores the server's returned key in skey and starts a 60-second countdown on the
 * resend button. Submitting validates the inputs, checks the code against skey, stores the newly
 * returned key in vkey, then calls the bind endpoint with that key. On success it saves the token
 * and closes the screen. All network calls run in lifecycleScope, and their failures are only
 * logged.
 */
package com.welvonix.app.ui.mine

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.welvonix.app.R
import com.welvonix.app.base.BaseActivity
import com.welvonix.app.databinding.ActivityBindMobileOrEmailBinding
import com.welvonix.app.entity.auth.CodeVerifyEntity
import com.welvonix.app.network.Api
import com.welvonix.app.network.ApiService
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.SystemUtil
import com.welvonix.app.utils.VerifyUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BindMobileOrEmailActivity : BaseActivity() {
    private val binding by lazy {ActivityBindMobileOrEmailBinding.inflate(layoutInflater)}
    /**
     * Key returned by the send-code call. While it is empty, verifyVerificationCode refuses to
     * submit and asks the user to request a code.
     */
    private var skey = ""
    /**
     * Key returned by a successful verification and sent by bindAccount. It is cleared on each new
     * send so an older key is not reused.
     */
    private var vkey = ""
    /**
     * Kept so that a new send cancels the running countdown, rather than leaving two loops writing
     * to the same button.
     */
    private var countDownJob: Job? = null
    private var token = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // Read through getStringParam. It is sent with every request and saved once binding
        // succeeds.
        token = getStringParam("token")
        setupViews()
    }

    private fun setupViews() {
        binding.bindBtn.setOnClickListener { verifyVerificationCode() }
        binding.getVerificationCodeBtn.setOnClickListener { sendVerificationCode() }
    }
    
    private fun sendVerificationCode() {
        val account = binding.accountInput.text.toString().trim()
        // 检查账号是否为空
        if (TextUtils.isEmpty(account)) {
            SystemUtil.showWarn(this, "请输入账号")
            return
        }
                
        // 检查账号格式是否正确（手机号或邮箱）
        if (!VerifyUtil.isEmailValid(account) && !VerifyUtil.isMobileValid(account)) {
            SystemUtil.showWarn(this, "请输入正确的邮箱或手机号码")
            return
        }
        
        val params = mapOf(
            "type" to if (account.contains("@")) "email" else "mobile",
            "value" to account,
            "token" to token
        )

        SystemUtil.showLoading(this, "发送中...", 1.0)

        lifecycleScope.launch {
            try {
                val response: CodeVerifyEntity = ApiService.codeSend(this@BindMobileOrEmailActivity, params)
                Log.d("API_SUCCESS", "请求成功: $response")
                // A null key becomes "", which later makes verification ask the user to request a
                // code again.
                skey = response.vkey ?: ""
                vkey = ""
                SystemUtil.showSucceed(this@BindMobileOrEmailActivity, "验证码已发送")
                startCountDown()
            } catch (e: Api.HttpException) {
                // 处理 HTTP 错误
                Log.d("API_ERROR", "请求失败: ${e.code} ${e.message}")
            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
            }
        }
    }

    // 开始倒计时
    private fun startCountDown() {
        // 取消之前的计时器
        countDownJob?.cancel()
                
        // 协程启动倒计时
        countDownJob = lifecycleScope.launch {
            // Runs 60 passes with a one-second delay each, so the button stays disabled for about
            // 60 seconds while the text counts from 60s down to 1s. Because the loop lives in
            // lifecycleScope, it stops when the activity is destroyed.
            for (i in 60 downTo 1) {
                binding.getVerificationCodeText.text = "重新获取${i}s"
                binding.getVerificationCodeBtn.isEnabled = false
                binding.getVerificationCodeText.setTextColor(getColor(R.color.black40))
                delay(1000)
            }
            // 倒计时结束，恢复按钮状态
            binding.getVerificationCodeText.text = "重新获取"
            binding.getVerificationCodeBtn.isEnabled = true
            binding.getVerificationCodeText.setTextColor(getColor(R.color.golden))
        }
    }

    /**
     * Checks run in this order: empty account, account format, empty code, code format, then
     * whether a code was requested. The first failing check shows a warning and returns.
     */
    private fun verifyVerificationCode() {
        // 验证账号
        val account = binding.accountInput.text.toString().trim()
        if (TextUtils.isEmpty(account)) {
            SystemUtil.showWarn(this, "请输入账号")
            return
        }
        if (!VerifyUtil.isEmailValid(account) && !VerifyUtil.isMobileValid(account)) {
            SystemUtil.showWarn(this, "请输入正确的邮箱或手机号码")
            return
        }
        
        // 验证验证码
        val code = binding.verificationCodeInput.text.toString().trim()
        if (TextUtils.isEmpty(code)) {
            SystemUtil.showWarn(this, "请输入验证码")
            return
        }
        if (!VerifyUtil.isVerificationCodeValid(code)) {
            SystemUtil.showWarn(this, "请输入正确的验证码")
            return
        }

        if (skey.isEmpty()) {
            SystemUtil.showWarn(this, "请获取验证码")
            return
        }
        // Verification sends skey from the send step, not vkey.
        val params = mapOf("vkey" to skey, "code" to code, "token" to token)
        
        SystemUtil.showLoading(this, "验证中...")

        lifecycleScope.launch {
            try {
                val response: CodeVerifyEntity = ApiService.codeVerify(this@BindMobileOrEmailActivity, params)
                Log.d("API_SUCCESS", "请求成功: $response")
                vkey = response.vkey ?: ""
                // Binding starts only after verification succeeds, because it needs the vkey just
                // stored.
                bindAccount()
            } catch (e: Api.HttpException) {
                // 处理 HTTP 错误
                Log.d("API_ERROR", "请求失败: ${e.code} ${e.message}")
            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
            }
        }

    }

    private fun bindAccount() {
        val params = mapOf("vkey" to vkey, "token" to token)
        lifecycleScope.launch {
            try {
                val response: String = ApiService.mineBind(this@BindMobileOrEmailActivity, params)
                Log.d("API_SUCCESS", "请求成功: $response")
                // The token is saved only after the bind call returns, and the activity finishes
                // from the success message's callback.
                CommonUtil.saveToken(token)
                SystemUtil.showSucceed(this@BindMobileOrEmailActivity, "绑定成功") {
                    finish()
                }
            } catch (e: Api.HttpException) {
                // 处理 HTTP 错误
                Log.d("API_ERROR", "请求失败: ${e.code} ${e.message}")
            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
            }
        }
    }
}
