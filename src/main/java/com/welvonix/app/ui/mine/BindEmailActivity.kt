/*
 * Drives an email binding screen that runs in one of two stages, chosen by its launch parameters.
 * With a bound email and no okey, it first verifies the old address: a code is sent to that
 * address and checked, and the returned key is passed as okey to a fresh instance of the bind
 * page. Otherwise the user enters a new address, requests a code and verifies it, and the key from
 * verification is sent, with any okey, to bind the address. The fields skey and vkey carry keys
 * from codeSend to codeVerify and from codeVerify to mineBind, so these calls must run in that
 * order.
 */
package com.welvonix.app.ui.mine

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.welvonix.app.R
import com.welvonix.app.base.BaseActivity
import com.welvonix.app.databinding.ActivityBindEmailBinding
import com.welvonix.app.network.Api
import com.welvonix.app.network.ApiService
import com.welvonix.app.router.Router
import com.welvonix.app.utils.SystemUtil
import com.welvonix.app.utils.VerifyUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BindEmailActivity : BaseActivity() {
    private val binding: ActivityBindEmailBinding by lazy { ActivityBindEmailBinding.inflate(layoutInflater) }
    /**
     * Key returned by codeSend, which codeVerify needs; while it is empty, verification stops with
     * a prompt to request a code.
     */
    private var skey = ""
    /**
     * Key from codeVerify that bindEmail sends; it is cleared whenever a new code is sent.
     */
    private var vkey = ""
    private var email = ""
    private var mobile = ""
    /**
     * Key from verifying the old address, received as a launch parameter; when present it puts the
     * screen in the new-address stage.
     */
    private var okey = ""
    private var countDownJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // Missing parameters default to empty strings, which the stage check and the unbind button
        // treat as absent.
        email = getStringParam("email", "")
        mobile = getStringParam("mobile", "")
        okey = getStringParam("okey", "")

        setupViews()
    }

    // An email is already bound and the old one has not been verified yet
    private fun isRebindVerifyStep(): Boolean = email.isNotEmpty() && okey.isEmpty()

    private fun setupViews() {
        val rebindVerifyStep = isRebindVerifyStep()
        binding.navBar.setTitle(if (rebindVerifyStep) "重绑邮箱" else "绑定邮箱")
        binding.titleText.text = if (rebindVerifyStep) "重绑邮箱" else "绑定邮箱"
        binding.bindBtnText.text = if (rebindVerifyStep) "下一步" else "绑定"

        if (rebindVerifyStep) {
            binding.emailInput.setText(email)
            binding.emailInput.isEnabled = false
        }

        // Unbinding is offered only when both an email and a mobile number are on record; replace
        // swaps this screen for the unbind page instead of stacking on it.
        binding.unbindBtn.visibility = if (email.isNotEmpty() && mobile.isNotEmpty()) View.VISIBLE else View.GONE

        binding.bindBtn.setOnClickListener { verifyVerificationCode() }
        binding.getVerificationCodeBtn.setOnClickListener { sendVerificationCode() }
        binding.unbindBtn.setOnClickListener {
            Router.getInstance().build(this).replace("/pages/mine/email/unbind/index", hashMapOf("email" to email))
        }
    }

    private fun sendVerificationCode() {
        // In the verify-old stage this field holds the bound email and is disabled, so the format
        // checks are skipped.
        val email = binding.emailInput.text.toString().trim()
        if (!isRebindVerifyStep()) {
            if (email.isEmpty()) {
                SystemUtil.showWarn(this, "请输入邮箱地址")
                return
            }
            if (!VerifyUtil.isEmailValid(email)) {
                SystemUtil.showWarn(this, "请输入正确的邮箱号")
                return
            }
        }

        // The type tells the server which flow the code belongs to; the address reaches the server
        // only here, since the later calls send keys alone.
        val params = mapOf(
            "type" to if (isRebindVerifyStep()) "email_unbind" else "email",
            "value" to email
        )
        SystemUtil.showLoading(this, "发送中...", 1.0)
        lifecycleScope.launch {
            try {
                val result = ApiService.codeSend(this@BindEmailActivity, params)
                Log.d("API_SUCCESS", "请求成功: $result")
                // A new send replaces the send key and drops any earlier verification key, so the
                // code must be verified again before binding.
                skey = result.vkey ?: ""
                vkey = ""
                SystemUtil.showSucceed(this@BindEmailActivity, "验证码已发送")
                startCountDown()
            } catch (e: Api.HttpException) {
                Log.d("API_ERROR", "请求失败: ${e.code} ${e.message}")
            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
            }
        }
    }

    private fun startCountDown() {
        // Cancelling a running countdown keeps two loops from writing the label at the same time.
        countDownJob?.cancel()
        countDownJob = lifecycleScope.launch {
            // Counts from 60 down to 1: i = 0 shows 60s and i = 59 shows 1s, and after the last
            // one-second delay the button is enabled again.
            for (i in 0..59) {
                val seconds = 60 - i
                binding.getVerificationCodeText.text = "重新获取${seconds}s"
                binding.getVerificationCodeBtn.isEnabled = false
                binding.getVerificationCodeText.setTextColor(getColor(R.color.black40))
                delay(1000)
            }
            binding.getVerificationCodeText.text = "重新获取"
            binding.getVerificationCodeBtn.isEnabled = true
            binding.getVerificationCodeText.setTextColor(getColor(R.color.golden))
        }
    }

    private fun verifyVerificationCode() {
        if (!isRebindVerifyStep()) {
            val email = binding.emailInput.text.toString().trim()
            if (TextUtils.isEmpty(email)) {
                SystemUtil.showWarn(this, "请输入邮箱地址")
                return
            }
            if (!VerifyUtil.isEmailValid(email)) {
                SystemUtil.showWarn(this, "请输入正确的邮箱号")
                return
            }
        }

        val code = binding.verificationCodeInput.text.toString().trim()
        if (code.isEmpty()) {
            SystemUtil.showWarn(this, "请输入验证码")
            return
        }
        if (!VerifyUtil.isVerificationCodeValid(code)) {
            SystemUtil.showWarn(this, "请输入正确的验证码")
            return
        }
        // This check runs after the input checks, so a user who has entered a code without a
        // successful send is told to request one.
        if (TextUtils.isEmpty(skey)) {
            SystemUtil.showWarn(this, "请获取验证码")
            return
        }

        val params = mapOf("vkey" to skey, "code" to code)
        SystemUtil.showLoading(this, "验证中...")
        lifecycleScope.launch {
            try {
                val result = ApiService.codeVerify(this@BindEmailActivity, params)
                Log.d("API_SUCCESS", "请求成功: $result")
                vkey = result.vkey ?: ""
                // In the verify-old stage the verification key becomes okey for a new bind screen,
                // which then opens in the new-address stage.
                if (isRebindVerifyStep()) {
                    SystemUtil.showSucceed(this@BindEmailActivity, "验证成功") {
                        Router.getInstance().build(this@BindEmailActivity)
                            .push("/pages/mine/email/bind/index", hashMapOf("okey" to (result.vkey ?: "")))
                    }
                } else {
                    bindEmail()
                }
            } catch (e: Api.HttpException) {
                Log.d("API_ERROR", "请求失败: ${e.code} ${e.message}")
            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
            }
        }
    }

    private fun bindEmail() {
        // Only keys are sent; okey is added only when the old address was verified first.
        val params = mutableMapOf<String, String>("vkey" to vkey)
        if (okey.isNotEmpty()) {
            params["okey"] = okey
        }

        lifecycleScope.launch {
            try {
                val result = ApiService.mineBind(this@BindEmailActivity, params)
                Log.d("API_SUCCESS", "请求成功: $result")
                SystemUtil.showSucceed(this@BindEmailActivity, "绑定成功") {
                    Router.getInstance()
                        .build(this@BindEmailActivity)
                        .push("/pages/tabbar/home/index", hashMapOf("tab" to 2))
                }
            } catch (e: Api.HttpException) {
                Log.d("API_ERROR", "请求失败: ${e.code} ${e.message}")
            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
            }
        }
    }
}
