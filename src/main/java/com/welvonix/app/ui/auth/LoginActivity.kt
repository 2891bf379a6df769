/*
 * Runs the login screen, where a user signs in with an account and password, with a code sent to
 * an email or mobile number, or through WeChat authorization; all three paths end in
 * handleLoginSuccess. The code path takes two steps: sendVerificationCode stores skey,
 * verifyVerificationCode trades skey and the typed code for vkey, and verificationCodeLogin calls
 * the login endpoint only once vkey is set, running the verify step first otherwise. Before each
 * login request a key pair is generated under one fixed alias and its public key is sent with the
 * credentials. loginType picks which form flow the login button runs, and all requests run in
 * lifecycleScope, so they are cancelled when the activity is destroyed.
 */
package com.welvonix.app.ui.auth

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import com.welvonix.app.R
import com.welvonix.app.base.BaseActivity
import com.welvonix.app.databinding.ActivityLoginBinding
import com.welvonix.app.entity.auth.CodeVerifyEntity
import com.welvonix.app.entity.auth.LoginEntity
import com.welvonix.app.network.Api
import com.welvonix.app.network.ApiService
import com.welvonix.app.router.Router
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.KeyStoreUtil
import com.welvonix.app.utils.SystemUtil
import com.welvonix.app.utils.VerifyUtil
import com.welvonix.app.utils.WeChatLoginManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : BaseActivity() {

    /**
     * Inflated lazily on first access; onCreate touches it in setContentView before any listener
     * can run.
     */
    private val binding: ActivityLoginBinding by lazy {
        ActivityLoginBinding.inflate(layoutInflater)
    }

    /**
     * Holds the running countdown so a new send can cancel the old loop first; otherwise two loops
     * would write the button text at once.
     */
    private var countDownJob: Job? = null //倒计时Job
    /**
     * Taken from the vkey field of the send response; verifyVerificationCode refuses to run while
     * it is empty.
     */
    private var skey = ""   //发送验证码skey
    /**
     * Taken from the verify response and cleared on every new send, so a fresh code must be
     * verified again; when non-empty, verificationCodeLogin skips verification.
     */
    private var vkey = ""   //登录的vkey

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setupViews()
        setupBackPressedHandler()
    }

    /**
     * Also runs when another app, such as the WeChat client opened by weChatLogin, covers this
     * screen, so a loading dialog left by a pending step is hidden then too.
     */
    override fun onStop() {
        super.onStop()
        //隐藏loading
        SystemUtil.hideLoading()
    }

    // 登录方式枚举
    enum class LoginType {
        ACCOUNT_PASSWORD, // 账号密码登录
        VERIFICATION_CODE,// 验证码登录
        WECHAT,           // 微信登录
        FACEBOOK,         // Facebook登录
        GOOGLE            // Google登录
    }

    // 当前登录方式
    private var loginType = LoginType.VERIFICATION_CODE

    /**
     * Wires every button once from onCreate; only the WeChat button and the form login buttons
     * start a network flow.
     */
    private fun setupViews() {
        // 设置获取验证码按钮点击事件
        binding.getVerificationCodeBtn.setOnClickListener {
            sendVerificationCode()
        }

        binding.loginBtn.setOnClickListener {
            attemptLogin()
        }

        // 设置切换登录方式按钮点击事件
        binding.useVerificationCodeBtn.setOnClickListener {
            switchVerificationCodeLogin()
        }

        // 设置第三方登录按钮点击事件
        binding.wechatLogin.setOnClickListener {
            weChatLogin()
        }

        binding.facebookLogin.setOnClickListener {
            // Facebook登录
            Toast.makeText(this, "Facebook 登录功能开发中", Toast.LENGTH_SHORT).show()
        }

        binding.googleLogin.setOnClickListener {
            // Google登录
            Toast.makeText(this, "Google 登录功能开发中", Toast.LENGTH_SHORT).show()
        }

        // 设置注册按钮点击事件
        binding.registerBtn.setOnClickListener {
            Router.getInstance().build(this).push("/pages/auth/register/index")
        }

        // 设置忘记密码点击事件
        binding.forgotPassword.setOnClickListener {
            Router.getInstance().build(this).push("/pages/auth/forgot-password/index")
        }
    }

    private fun setupBackPressedHandler() {
        // Registered with this activity as owner and enabled from the start, so the back action
        // pushes the home route instead of closing this screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                Router.getInstance().build(this@LoginActivity).push("/pages/tabbar/home/index")
            }
        })
    }

    /**
     * 切换验证码登录
     */
    private fun switchVerificationCodeLogin() {
        // Any type other than ACCOUNT_PASSWORD, including the default VERIFICATION_CODE, switches
        // to password mode; the label shows the mode a further tap would switch to.
        if (loginType == LoginType.ACCOUNT_PASSWORD) {
            loginType = LoginType.VERIFICATION_CODE
            binding.verificationCodeInputLayout.visibility = android.view.View.VISIBLE
            binding.passwordInputLayout.visibility = android.view.View.GONE
            binding.useVerificationCodeText.text = "使用密码"
        } else {
            loginType = LoginType.ACCOUNT_PASSWORD
            binding.verificationCodeInputLayout.visibility = android.view.View.GONE
            binding.passwordInputLayout.visibility = android.view.View.VISIBLE
            binding.useVerificationCodeText.text = "使用验证码"
        }
    }

    /**
     * 发送验证码
     */
    private fun sendVerificationCode() {
        val account = binding.accountInput.text.toString().trim()
        if (TextUtils.isEmpty(account)) {
            SystemUtil.showWarn(this, "请输入账号")
            return
        }

        // The account passes if either check accepts it, so one input field serves both email and
        // mobile.
        if (!VerifyUtil.isEmailValid(account) && !VerifyUtil.isMobileValid(account)) {
            SystemUtil.showWarn(this, "请输入正确的邮箱或手机号码")
            return
        }

        val params: Map<String, String> = mapOf(
            "type" to if (account.contains("@")) "email" else "mobile",
            "value" to account
        )
        SystemUtil.showLoading(this, "发送中...", 1.0)
        lifecycleScope.launch {
            try {
                val data: CodeVerifyEntity = ApiService.codeSend(this@LoginActivity, params)

                Log.d("API_SUCCESS", "请求成功: $data")
                // A new send replaces skey and clears vkey, so a code verified earlier cannot be
                // reused with the new one.
                skey = data.vkey.orEmpty()
                vkey = ""
                SystemUtil.showSucceed(this@LoginActivity, "验证码已发送")
                // The countdown starts only after the server accepts the send, so a failed request
                // leaves the button enabled.
                startCountDown()
            } catch (e: Api.HttpException) {
                Log.d("API_ERROR", "请求失败: ${e.code} ${e.message}")
            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
            }
        }
    }

    /**
     * 开始验证码倒计时
     */
    private fun startCountDown() {
        countDownJob?.cancel()
        countDownJob = lifecycleScope.launch {
            // Counts 60, 59, ... 1 with a one-second pause each, so the button stays disabled for
            // about 60 seconds before the final lines re-enable it.
            for (seconds in 60 downTo 1) {
                binding.getVerificationCodeText.text = "重新获取${seconds}s"
                binding.getVerificationCodeBtn.isEnabled = false
                binding.getVerificationCodeText.setTextColor(getColor(R.color.black40))
                delay(1000L)
            }
            binding.getVerificationCodeText.text = "重新获取"
            binding.getVerificationCodeBtn.isEnabled = true
            binding.getVerificationCodeText.setTextColor(getColor(R.color.golden))
        }
    }

    /**
     * 验证验证码
     */
    private fun verifyVerificationCode() {
        val account = binding.accountInput.text.toString().trim()
        if (TextUtils.isEmpty(account)) {
            SystemUtil.showWarn(this, "请输入账号")
            return
        }

        if (!VerifyUtil.isEmailValid(account) && !VerifyUtil.isMobileValid(account)) {
            SystemUtil.showWarn(this, "请输入正确的邮箱或手机号码")
            return
        }

        val code = binding.verificationCodeInput.text.toString().trim()
        if (TextUtils.isEmpty(code)) {
            SystemUtil.showWarn(this, "请输入验证码")
            return
        }
        if (!VerifyUtil.isVerificationCodeValid(code)) {
            SystemUtil.showWarn(this, "请输入正确的验证码")
            return
        }

        // Empty until a send has succeeded in this activity, since only sendVerificationCode sets
        // it.
        if (skey.isEmpty()) {
            SystemUtil.showWarn(this, "请获取验证码")
            return
        }

        val params: Map<String, String> = mapOf(
            "vkey" to skey,
            "code" to code
        )
        SystemUtil.showLoading(this, "验证中...")
        lifecycleScope.launch {
            try {
                val data: CodeVerifyEntity = ApiService.codeVerify(this@LoginActivity, params)

                Log.d("API_SUCCESS", "请求成功: $data")
                // With vkey now set, the call below passes its empty check and goes straight to
                // the login request.
                vkey = data.vkey.orEmpty()
                verificationCodeLogin()
            } catch (e: Api.HttpException) {
                Log.d("API_ERROR", "请求失败: ${e.code} ${e.message}")
            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
            }
        }
    }

    /**
     * 微信登录
     */
    private fun weChatLogin() {
        // 检查微信是否安装
        if (!WeChatLoginManager.isWeChatInstalled()) {
            SystemUtil.showWarn(this, "请先安装微信客户端")
            return
        }

        // 显示加载中
        SystemUtil.showLoading(this, "正在唤起微信...")

        // 设置登录结果回调
        WeChatLoginManager.onLoginResult = { success, code, message ->
            runOnUiThread {
                // The result is handled through runOnUiThread before views or loading are touched;
                // assigning onLoginResult on each tap replaces any earlier handler.
                SystemUtil.hideLoading()

                // Both a success flag and a non-null code are needed; a failure with a null or
                // empty message closes the loading without a warning.
                if (success && code != null) {
                    // 授权成功，调用登录接口
                    weChatLoginWithCode(code)
                } else {
                    // 授权失败或取消
                    if (!message.isNullOrEmpty()) {
                        SystemUtil.showWarn(this, message)
                    }
                }
            }
        }

        // 发起微信登录
        WeChatLoginManager.login(this)
    }

    private fun weChatLoginWithCode(code: String) {
        // 显示加载中
        SystemUtil.showLoading(this, "登录中...")

        lifecycleScope.launch {
            // Key generation and public key export run on the IO dispatcher, and the map is built
            // there once the key is ready; the same alias is used by all three login methods.
            val params: Map<String, String> = withContext(Dispatchers.IO) {
                // === 生成RSA密钥对并获取公钥 ===
                KeyStoreUtil.generateKeyPair("hck_rsa_user_key")
                val localPublicKey = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")

                mapOf(
                    "code" to code,
                    "user_pub_key" to localPublicKey
                )
            }

            try {
                val data = ApiService.loginWechat(this@LoginActivity, params)
                Log.d("API_SUCCESS", "微信登录成功: $data")
                // Passing true makes handleLoginSuccess check need_bind, which happens only on
                // this WeChat path.
                handleLoginSuccess(data, true)
            } catch (e: Api.HttpException) {
                Log.d("API_ERROR", "微信登录失败: ${e.code} ${e.message}")
            } catch (e: Exception) {
                Log.e("API_ERROR", "微信登录失败", e)
            }
        }
    }

    /**
     * 处理登录成功
     */
    private fun handleLoginSuccess(data: LoginEntity, checkNeedBind: Boolean = false) {
        // 服务端公钥，密钥协商
        val loginMbrPubKey = data.mbr_pub_key.orEmpty()
        // The server public key is stored only when the response carries a non-empty one.
        if (loginMbrPubKey.isNotEmpty()) {
            KeyStoreUtil.saveSrvPublicKeyLocalFromPrivate(loginMbrPubKey)
        }
        
        // A missing need_bind counts as 0; only the value 1 sends the user to the bind route with
        // the token, and in that case saveToken is skipped.
        if (checkNeedBind) {
            // 检查是否需要绑定邮箱/手机号
            if ((data.need_bind ?: 0) == 1) {
                // 隐藏加载中
                SystemUtil.hideLoading()
                // 跳转到绑定页面
                Router.getInstance().build(this@LoginActivity).replace("/pages/mine/mobile-or-email/bind/index", hashMapOf("token" to (data.token ?: "")))
                return
            }
        }
        
        // 不需要绑定，保存token并关闭页面
        CommonUtil.saveToken(data.token.orEmpty())

        // The activity finishes only after the success toast's callback runs; a page that asked
        // for login (Router.push) opens in its place.
        SystemUtil.showSucceed(this@LoginActivity, "登录成功") {
            // An empty path means no page is waiting for login, so the screen just finishes.
            val path = getStringParam("path")
            if (path.isEmpty()) {
                finish()
            } else {
                // The as? cast yields null when the "params" entry is missing or not a HashMap,
                // and the target route then opens without parameters.
                @Suppress("UNCHECKED_CAST")
                Router.getInstance().build(this@LoginActivity).replace(path, paramsMap["params"] as? HashMap<String, Any>)
            }
        }
    }

    /**
     * 尝试登录
     */
    private fun attemptLogin() {
        // Only these two types act; any other loginType makes the login button do nothing.
        when (loginType) {
            LoginType.ACCOUNT_PASSWORD -> {
                accountPasswordLogin()
            }
            LoginType.VERIFICATION_CODE -> {
                verificationCodeLogin()
            }
            else -> {}
        }
    }

    /**
     * 账号密码登录
     */
    private fun accountPasswordLogin() {
        // The password is only trimmed, with no empty or format check, before it goes into the
        // request.
        val account = binding.accountInput.text.toString().trim()
        val password = binding.passwordInput.text.toString().trim()

        // 显示加载中
        SystemUtil.showLoading(this, "登录中...")

        lifecycleScope.launch {
            val params: Map<String, String> = withContext(Dispatchers.IO) {
                // === 生成RSA密钥对并获取公钥 ===
                KeyStoreUtil.generateKeyPair("hck_rsa_user_key")
                val localPublicKey = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")

                mapOf(
                    "account" to account,
                    "passwd" to password,
                    "user_pub_key" to localPublicKey
                )
            }

            try {
                val data = ApiService.loginAccount(this@LoginActivity, params)
                Log.d("API_SUCCESS", "请求成功: $data")
                handleLoginSuccess(data)
            } catch (e: Api.HttpException) {
                Log.d("API_ERROR", "请求失败: ${e.code} ${e.message}")
            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
            }
        }
    }

    /**
     * 验证码登录
     */
    private fun verificationCodeLogin() {
        // With no vkey, one tap runs verification, whose success calls this method again with vkey
        // set, so verify and login run in one flow.
        if (vkey.isEmpty()) {
            verifyVerificationCode()
            return
        }

        // 显示加载中
        SystemUtil.showLoading(this, "登录中...")

        lifecycleScope.launch {
            // vkey is read inside the IO block, so the map holds whatever value it has when that
            // block runs.
            val params: Map<String, String> = withContext(Dispatchers.IO) {
                // === 生成RSA密钥对并获取公钥 ===
                KeyStoreUtil.generateKeyPair("hck_rsa_user_key")
                val localPublicKey = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")

                mapOf(
                    "vkey" to vkey,
                    "user_pub_key" to localPublicKey
                )
            }

            try {
                val data = ApiService.loginCode(this@LoginActivity, params)
                Log.d("API_SUCCESS", "请求成功: $data")
                handleLoginSuccess(data)
            } catch (e: Api.HttpException) {
                Log.d("API_ERROR", "请求失败: ${e.code} ${e.message}")
            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
            }
        }
    }
}
