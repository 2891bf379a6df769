package com.welvonix.app.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.MyResponseBody
import com.welvonix.app.entity.auth.LoginEntity
import com.welvonix.app.router.Router
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.CryptUtil
import com.welvonix.app.utils.DeviceUtil
import com.welvonix.app.utils.KeyStoreUtil
import com.welvonix.app.utils.SystemUtil
import java.lang.reflect.Type
import java.util.concurrent.CancellationException

object ApiService {
    /**
     * 【登录账号】- 经 proxy 路由。请求用服务器公钥加密，响应用本地用户私钥解密；
     * 遇到密钥或证书错误时重新准备密钥并重试一次。
     */
    @Throws(Api.HttpException::class)
    suspend fun loginAccount(context: Context, params: Map<String, Any?>): LoginEntity {
        val path = "/auth/login/account"
        var keyDenialRetried = false
        var regenerateUserKey = false
        var forceDeviceCert = false
        Log.d("HTTP_POST_SRV_KEY", "url: $path")
        while (true) {
            if ((regenerateUserKey || KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) &&
                !KeyStoreUtil.generateKeyPair("hck_rsa_user_key", regenerateUserKey)
            ) {
                Api.failKey("本地私钥未找到或解析失败")
            }
            val deviceKeyMissing = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null
            // Device certificate is (re)requested when forced, when the device key is missing or the server key is absent
            if (forceDeviceCert || deviceKeyMissing || KeyStoreUtil.getSrvPublicKeyFromPublic() == null) {
                // The certificate request is forced when the device key is missing, not only when
                // a retry asks for it.
                if (!Api.ensureDeviceCert(context, forceDeviceCert || deviceKeyMissing)) {
                    Api.failKey(if (deviceKeyMissing) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败")
                }
            }

            // Read again because ensureDeviceCert may have replaced the server key.
            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPublic()
            val privateKeyForResponseDecrypt = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            if (srvPublicKey == null || privateKeyForResponseDecrypt == null) {
                Api.failKey(if (privateKeyForResponseDecrypt == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败")
            }
            val data = mutableMapOf<String, Any?>("url" to path, "time" to System.currentTimeMillis(), "token" to CommonUtil.getToken())
            // Caller params are added after the defaults, so they can override url, time and
            // token. user_pub_key is set afterwards and cannot be overridden.
            data.putAll(params)
            val localPubKey = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
            if (localPubKey.isEmpty()) Api.failKey("本地私钥未找到或解析失败")
            data["user_pub_key"] = localPubKey

            try {
                try {
                    val json = Gson().toJson(data)
                    val encrypted = CryptUtil.encryptData(json, srvPublicKey)
                    val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                    // The body is "v01", then the encrypted device id, then the ciphertext, with
                    // no separator.
                    val body = "v01$encryptDeviceId$encrypted"
                    Log.d("HTTP_POST_BODY", encryptDeviceId)
                    Log.d("HTTP_POST_BODY", encrypted)
                    Log.d("HTTP_POST_BODY", body)
                    val url = "https://api.example" + "/proxy/app/post/login"
                    val response = Api.postText(url, body)

                    Log.d("ApiRequest", "Response: $response")
                    val type: Type = object : TypeToken<MyResponseBody<String>>() {}.type
                    val responseBody = Gson().fromJson<MyResponseBody<String>>(response, type)
                    val code = responseBody.code
                    if (code == 200) {
                        val encryptedData = responseBody.data
                            ?: throw Api.HttpException(code, responseBody.message ?: "")
                        val decrypted = CryptUtil.decryptData(encryptedData, privateKeyForResponseDecrypt)
                        return Gson().fromJson<Any?>(decrypted, object : TypeToken<LoginEntity>() {}.type) as LoginEntity
                    }
                    // A missing code is reported as -1.
                    throw Api.HttpException(code ?: -1, responseBody.message ?: "")
                } catch (e: Exception) {
                    // Rethrown unchanged so that coroutine cancellation is neither alerted nor
                    // wrapped into an HttpException.
                    if (e is CancellationException) throw e
                    if (e is Api.HttpException) {
                        when (e.code) {
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            400500 -> Unit
                            else -> if (!Api.isKeyCertError(e.code, e.message)) {
                                SystemUtil.showWarn(context, e.message)
                            }
                        }
                        // Rethrown so the outer catch can decide whether to retry.
                        throw Api.HttpException(e.code, e.message)
                    }
                    if (Api.isCryptoFailure(e)) throw Api.HttpException(400500, "数据解密失败")
                    val message = if (isNetworkException(e)) "网络异常，请稍后重试" else e.message ?: "未知错误"
                    SystemUtil.alert(context, message)
                    throw Api.HttpException(-1, message)
                }
            } catch (e: Api.HttpException) {
                // At most two attempts: only a key or certificate error gets a retry, and only the
                // first one does. A second such error, or any other error, is rethrown to the
                // caller.
                if (keyDenialRetried || !Api.isKeyCertError(e.code, e.message)) {
                    throw e
                }
                // A decryption failure points at the user key pair, anything else at the device certificate
                if (e.message == "数据解密失败") {
                    regenerateUserKey = true
                } else {
                    forceDeviceCert = true
                }
                keyDenialRetried = true
            }
        }
    }

}
