/*
 * Runs a screen that binds a mobile number in one or two passes. Opened with a known mobile and no
 * okey, it verifies the current number by SMS code, then pushes the bind route again with the
 * returned key as okey. Otherwise it takes a new number, sends and verifies a code, and binds it.
 * sendVerificationCode stores the send key in skey, verifyVerificationCode needs that key and
 * stores the verify key in vkey, and bindMobile submits vkey, so calls must run send, verify, then
 * bind. Network work runs in lifecycleScope, and failures are only logged.
 */
package com.welvonix.app.ui.mine

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.welvonix.app.R
import com.welvonix.app.base.BaseActivity
import com.welvonix.app.databinding.ActivityBindMobileBinding
import com.welvonix.app.network.Api
import com.welvonix.app.network.ApiService
import com.welvonix.app.router.Router
import com.welvonix.app.utils.SystemUtil
import com.welvonix.app.utils.VerifyUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BindMobileActivity : BaseActivity() {
    private val binding by lazy { ActivityBindMobileBinding.inflate(layoutInflater) }

    /**
     * Key returned when a code is sent; verification refuses to start while it is empty.
     */
    private var skey: String = ""
    /**
     * Key returned by a successful verify, cleared on every new send so bindMobile never pairs it
     * with a newer code.
     */
    private var vkey: String = ""
    private var mobile: String = ""
    private var email: String = ""
    /**
     * Key carried in from the earlier old-number verification; when present the screen is in bind
     * mode and bindMobile forwards it.
     */
    private var okey: String = ""

    /**
     * Kept so that a new send cancels the running countdown instead of letting two loops write the
     * same button.
     */
    private var countDownJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // Missing params fall back to empty strings, which make isRebindVerifyStep false when no
        // mobile is passed.
        mobile = getStringParam("mobile", "")
        email = getStringParam("email", "")
        okey = getStringParam("okey", "")
        setupViews()
    }

    // A known mobile without an "okey" means the old number must be verified first
    private val isRebindVerifyStep: Boolean
        get() = mobile.isNotEmpty() && okey.isEmpty()

    private fun setupViews() {
        val rebindVerifyStep = isRebindVerifyStep
        binding.navBar.setTitle(
            if (rebindVerifyStep) "重绑手机" else "绑定手机"
        )
        binding.titleText.text =
            if (rebindVerifyStep) "重绑手机" else "绑定手机"
        binding.bindBtnText.text = if (rebindVerifyStep) "下一步" else "绑定"

        // The field is filled with the known number and locked, so send reads exactly that number
        // without format checks.
        if (rebindVerifyStep) {
            binding.mobileInput.setText(mobile)
            binding.mobileInput.isEnabled = false
        }

        // Unbind is offered only when both a mobile and an email exist, and replace swaps this
        // screen out instead of stacking on it.
        val showUnbind = mobile.isNotEmpty() && email.isNotEmpty()
        binding.unbindBtn.visibility = if (showUnbind) View.VISIBLE else View.GONE

        binding.bindBtn.setOnClickListener { verifyVerificationCode() }
        binding.getVerificationCodeBtn.setOnClickListener { sendVerificationCode() }
        binding.unbindBtn.setOnClickListener {
            Router.getInstance().build(this).replace(
                "/pages/mine/mobile/unbind/index",
                hashMapOf("mobile" to mobile)
            )
        }
    }

    private fun sendVerificationCode() {
        val mobile = binding.mobileInput.text.toString().trim()
        // Validation is skipped in the verify step because the locked field already holds the
        // stored number; the type sent becomes mobile_unbind.
        if (!isRebindVerifyStep) {
            when {
                mobile.isEmpty() -> {
                    SystemUtil.showWarn(this, "请输入手机号码")
                    return
                }
                !VerifyUtil.isMobileValid(mobile) -> {
                    SystemUtil.showWarn(this, "请输入正确的手机号码")
                    return
                }
            }
        }

        val params = mapOf(
            "type" to if (isRebindVerifyStep) "mobile_unbind" else "mobile",
            "value" to mobile
        )
        SystemUtil.showLoading(this, "发送中...", 1.0)

        lifecycleScope.launch {
            try {
                val result = ApiService.codeSend(this@BindMobileActivity, params)
                Log.d("API_SUCCESS", "请求成功: $result")
                // A resend replaces skey and clears vkey, so only the latest code can be verified
                // and bound.
                skey = result.vkey ?: ""
                vkey = ""
                SystemUtil.showSucceed(this@BindMobileActivity, "验证码已发送")
                startCountDown()
            } catch (e: Api.HttpException) {
                Log.d("API_ERROR", "请求失败: ${e.code} ${e.message}")
            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
            }
        }
    }

    /**
     * Counts 60 down to 1 with a one-second delay per tick, showing 60s first and 1s last; after
     * about 60 seconds the button is enabled again in golden.
     */
    private fun startCountDown() {
        countDownJob?.cancel()
        countDownJob = lifecycleScope.launch {
            for (i in 60 downTo 1) {
                binding.getVerificationCodeText.text = "重新获取${i}s"
                binding.getVerificationCodeBtn.isEnabled = false
                binding.getVerificationCodeText.setTextColor(getColor(R.color.black40))
                delay(1000L)
            }
            binding.getVerificationCodeText.text = "重新获取"
            binding.getVerificationCodeBtn.isEnabled = true
            binding.getVerificationCodeText.setTextColor(getColor(R.color.golden))
        }
    }

    private fun verifyVerificationCode() {
        if (!isRebindVerifyStep) {
            val mobile = binding.mobileInput.text.toString().trim()
            if (TextUtils.isEmpty(mobile)) {
                SystemUtil.showWarn(this, "请输入手机号码")
                return
            }
            if (!VerifyUtil.isMobileValid(mobile)) {
                SystemUtil.showWarn(this, "请输入正确的手机号码")
                return
            }
        }

        val code = binding.verificationCodeInput.text.toString().trim()
        when {
            code.isEmpty() -> {
                SystemUtil.showWarn(this, "请输入验证码")
                return
            }
            !VerifyUtil.isVerificationCodeValid(code) -> {
                SystemUtil.showWarn(this, "请输入正确的验证码")
                return
            }
            // Checked after the code format, so a badly typed code is reported before a missing
            // send.
            TextUtils.isEmpty(skey) -> {
                SystemUtil.showWarn(this, "请获取验证码")
                return
            }
        }

        val params = mapOf(
            "vkey" to skey,
            "code" to code
        )
        SystemUtil.showLoading(this, "验证中...")

        lifecycleScope.launch {
            try {
                val result = ApiService.codeVerify(this@BindMobileActivity, params)
                Log.d("API_SUCCESS", "请求成功: $result")
                vkey = result.vkey ?: ""
                // The pushed instance gets okey but no mobile, so it opens in bind mode and later
                // sends this key as okey.
                if (isRebindVerifyStep) {
                    SystemUtil.showSucceed(this@BindMobileActivity, "验证成功") {
                        Router.getInstance().build(this@BindMobileActivity).push(
                            "/pages/mine/mobile/bind/index",
                            hashMapOf("okey" to (result.vkey ?: ""))
                        )
                    }
                } else {
                    // In bind mode, a successful verify goes straight to binding with the vkey
                    // just stored.
                    bindMobile()
                }
            } catch (e: Api.HttpException) {
                Log.d("API_ERROR", "请求失败: ${e.code} ${e.message}")
            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
            }
        }
    }

    private fun bindMobile() {
        // okey is added only when non-empty, so a first-time bind sends vkey alone.
        val params = mutableMapOf("vkey" to vkey)
        if (okey.isNotEmpty()) {
            params["okey"] = okey
        }

        lifecycleScope.launch {
            try {
                val result = ApiService.mineBind(this@BindMobileActivity, params)
                Log.d("API_SUCCESS", "请求成功: $result")
                // After the success message, the home route opens with tab 2 in single-task mode.
                SystemUtil.showSucceed(this@BindMobileActivity, "绑定成功") {
                    Router.getInstance().build(this@BindMobileActivity).withLaunchMode(Router.LaunchMode.SINGLE_TASK).push(
                        "/pages/tabbar/home/index",
                        hashMapOf("tab" to 2)
                    )
                }
            } catch (e: Api.HttpException) {
                Log.d("API_ERROR", "请求失败: ${e.code} ${e.message}")
            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
            }
        }
    }

}
