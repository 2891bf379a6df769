/*
 * Makes sure a local RSA key pair exists under the alias "hck_rsa_key" and that a server public
 * key is stored, sending the local public key to the register endpoint when either is missing. It
 * then queries version information, saves it to AppUpdate and routes to the home tab page. The
 * hasRegistered and checkingVersion flags stop repeated onStart calls from registering or checking
 * the version twice, and resetAndRegister clears them to run the whole sequence again. A failed
 * registration leaves the user on the splash screen, whereas a failed version check still goes
 * home.
 */
package com.welvonix.app.ui

import android.os.Bundle
import android.util.Log
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import com.welvonix.app.BuildConfig
import com.welvonix.app.R
import com.welvonix.app.base.BaseActivity
import com.welvonix.app.databinding.ActivitySplashBinding
import com.welvonix.app.entity.proxy.ProxyRegisterEntity
import com.welvonix.app.network.Api
import com.welvonix.app.network.ApiService
import com.welvonix.app.router.Router
import com.welvonix.app.utils.AppUpdate
import com.welvonix.app.utils.KeyStoreUtil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class SplashActivity : BaseActivity() {

    private val binding: ActivitySplashBinding by lazy { ActivitySplashBinding.inflate(layoutInflater) }
    /**
     * Becomes true once a server key is known; after that, onStart no longer calls register.
     */
    private var hasRegistered = false
    /**
     * Guards against running two version-check coroutines at once.
     */
    private var checkingVersion = false
    /**
     * Set when the key is unusable or the request throws, and cleared after a successful
     * registration.
     */
    private var registerFailed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Disables itself and dispatches the press again, so the remaining back handling
                // runs instead of the press being consumed.
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
            }
        })
    }

    override fun onStart() {
        super.onStart()
        if (hasRegistered) return
        register()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Clearing all three flags lets both registration and the version check start again from step
     * 1.
     */
    fun resetAndRegister() {
        hasRegistered = false
        registerFailed = false
        checkingVersion = false
        register()
    }

    fun register() {
        if (hasRegistered) return

        // 1） 保证本地有密钥对
        val needCreate = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null
        if (needCreate) {
            // A new key pair makes any stored server key outdated, so that key is cleared, which
            // forces registration in step 3.
            KeyStoreUtil.generateKeyPair("hck_rsa_key")
            KeyStoreUtil.clearSrvPublicKeyLocalFromPublic()
        }
        // 2） 若【没有重新生成密钥】且【本地已有服务器公钥】，就直接成功
        if (!needCreate && KeyStoreUtil.getSrvPublicKeyLocalFromPublic().isNotEmpty()) {
            hasRegistered = true
            registerFailed = false
            checkVersion(null)
            return
        }

        // 3） 否则首次向服务器注册
        if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null) {
            registerFailed = true
            return
        }

        val localPublicKey = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_key")

        val map = mutableMapOf<String, Any>()
        map["dev_type"] = 1
        map["app_ver"] = BuildConfig.VERSION_NAME
        map["app_pub_key"] = localPublicKey

        lifecycleScope.launch {
            try {
                val data = ApiService.register(this@SplashActivity, map)
                Log.d("API_SUCCESS", "请求成功: $data")
                // 保存服务器返回的公钥
                if ((data.srv_pub_key ?: "").isNotEmpty()) {
                    KeyStoreUtil.saveSrvPublicKeyLocalFromPublic(data.srv_pub_key ?: "")
                }
                // 注册成功，查询版本信息
                hasRegistered = true
                registerFailed = false
                // The registration response is passed on as fallback version information.
                checkVersion(data)
            } catch (e: Api.HttpException) {
                Log.d("API_ERROR", "请求失败: " + e.code + " " + e.message)
                registerFailed = true
            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
                registerFailed = true
            }
        }
    }

    /**
     * 查询版本信息，registerInfo 为之前从服务器获得的信息，查询失败时使用
     */
    private fun checkVersion(registerInfo: ProxyRegisterEntity?) {
        if (checkingVersion) return
        val localPublicKey = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_key")
        // Without a public key no version request is made, and the user goes straight home.
        if (localPublicKey.isEmpty()) {
            enterHome()
            return
        }

        checkingVersion = true
        lifecycleScope.launch {
            // Replaced only when appVersion succeeds; after a fresh registration whose version
            // query throws, the registration response is what reaches AppUpdate.save.
            var ver: ProxyRegisterEntity? = registerInfo
            try {
                val map = mutableMapOf<String, Any>()
                map["dev_type"] = 1
                map["app_pub_key"] = localPublicKey
                ver = ApiService.appVersion(this@SplashActivity, map)
            } catch (e: CancellationException) {
                // The activity is destroyed: the next instance checks and navigates.
                throw e
            } catch (e: Exception) {
                Log.d("API_ERROR", "版本查询失败: " + e.message)
            }
            // Reset before navigating so that a later resetAndRegister can check again.
            checkingVersion = false
            if (!isFinishing) {
                // Stores the result together with the running version name; MainActivity later
                // reads it through hasUpdate and isForce.
                ver?.let { AppUpdate.save(it, BuildConfig.VERSION_NAME) }
                enterHome()
            }
        }
    }

    /** 进入主页（Activity 场景下直接 Router.replace） */
    private fun enterHome() {
        // Skips navigation once the activity is already finishing.
        if (isFinishing) return
        Router.getInstance().build(this).replace("/pages/tabbar/home/index")
        // Replaces the default activity transition with a fade.
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out)
    }
}
