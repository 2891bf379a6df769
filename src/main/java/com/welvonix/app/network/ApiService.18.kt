package com.welvonix.app.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.MyResponseBody
import com.welvonix.app.router.Router
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.CryptUtil
import com.welvonix.app.utils.DeviceUtil
import com.welvonix.app.utils.KeyStoreUtil
import com.welvonix.app.utils.SystemUtil
import java.util.concurrent.CancellationException

object ApiService {

    suspend fun familyConfirm(context: Context, params: Map<String, Any>): String {
        return optionsRequest(context, url = "/mine/family/confirm", params = params)
    }

    private suspend fun optionsRequest(
        context: Context,
        url: String,
        params: Map<String, Any>? = null,
        isSilent: Boolean = false,
        isRetry: Boolean = false
    ): String {
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")

        // 是否在请求体中附带本地用户公钥（新生成本地密钥或重试时）
        var hasInjectedKeys = isRetry

        // 刷新本地 RSA keys
        var localRsaKeyPair = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
        if (localRsaKeyPair == null) {
            val ok = KeyStoreUtil.generateKeyPair("hck_rsa_user_key")
            if (!ok) Api.failKey("本地私钥未找到或解析失败")
            hasInjectedKeys = true
        }

        // 刷新服务器公钥
        var srvPublicKey = KeyStoreUtil.srvPublicKeyFromPrivate
        if (srvPublicKey == null) {
            val ok = Api.refreshUserMemberKey(context)
            if (!ok) Api.failKey("服务器 PEM 公钥未找到或解析失败")
            // After the server key is refreshed, the user key is not attached, even if it was just
            // generated.
            hasInjectedKeys = false
        }

        // Both keys are read again because generation and refresh report only success, not the new
        // key.
        srvPublicKey = KeyStoreUtil.srvPublicKeyFromPrivate
        localRsaKeyPair = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
        if (srvPublicKey == null || localRsaKeyPair == null) {
            Api.failKey(if (localRsaKeyPair == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败")
        }

        val obj = mutableMapOf<String, Any?>(
            "url" to url,
            "time" to System.currentTimeMillis(),
            "token" to CommonUtil.getToken()
        )
        // Params are merged last, so a param named url, time or token replaces the built-in value.
        if (params != null) obj.putAll(params)
        if (hasInjectedKeys) {
            val userPubKey = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
            // An empty public key leaves the field out rather than sending a blank value.
            if (userPubKey.isNotEmpty()) obj["user_pub_key"] = userPubKey
        }

        try {
            val requestBody = run {
                val plainBodyJson = Gson().toJson(obj)

                val body = CryptUtil.encryptData(plainBodyJson, srvPublicKey)

                val deviceId = DeviceUtil.getEncryptDeviceId(context)
                // The body is "v01", then the device id, then the ciphertext, with no separator.
                val finalBody = "v01$deviceId$body"
                Log.d("HTTP_POST_BODY", deviceId)
                Log.d("HTTP_POST_BODY", body)
                Log.d("HTTP_POST_BODY", finalBody)
                finalBody
            }

            // 构建代理 URL
            val proxyPath = "/proxy/app/post/private"
            val fullUrl = "https://gateway.example$proxyPath"

            // 发起请求（纯文本响应）
            val responseText = Api.postText(fullUrl, requestBody)

            Log.d("ApiRequest", "Response: $responseText")

            // 解析网关响应体
            val responseBodyObject = Gson().fromJson<MyResponseBody<String>>(
                responseText,
                object : TypeToken<MyResponseBody<String>>() {}.type
            )
            val code = responseBodyObject.code
            // A missing code is treated as a failure and rethrown with code -1.
            if (code != null && code == 200) {
                val cipher = responseBodyObject.data
                    ?: throw Api.HttpException(code, responseBodyObject.message ?: "")
                var plainData = CryptUtil.decryptData(cipher, localRsaKeyPair)
                Log.d("decryptData", plainData)

                // 附带用户公钥时先解包会员负载
                if (hasInjectedKeys) {
                    // The response is unwrapped only when the user key was attached.
                    plainData = Api.unwrapMemberPayload(plainData)
                }
                return Gson().fromJson(plainData, String::class.java)
            } else {
                throw Api.HttpException(code ?: -1, responseBodyObject.message ?: "")
            }

        }  catch (e: Exception) {
            // Cancellation is rethrown untouched so it never shows an alert or triggers a retry.
            if (e is CancellationException) throw e

            val err = when (e) {
                is Api.HttpException -> {

                    val code = e.code
                    when (code) {
                        // These codes end the session: token and username are cleared and login
                        // opens, with no warning shown.
                        400103, 400503, 502000, 502006, 502012 -> {
                            CommonUtil.clearToken()
                            CommonUtil.clearUsername()
                            val router = Router.getInstance()
                            router.navigateToLogin(context)
                        }
                        400500 -> { }
                        else -> {
                            // 非密钥相关错误且未静默时提示
                            if (!isSilent && !Api.isKeyCertError(code, e.message)) {
                                SystemUtil.showWarn(context, e.message)
                            }
                        }
                    }
                    Api.HttpException(code, e.message)
                }
                else -> {
                    // 将底层加解密异常统一映射为 400500
                    if (Api.isCryptoFailure(e)) Api.HttpException(400500, "数据解密失败")
                    else {
                        // 从其他异常中分出网络问题
                        val msg = if (isNetworkException(e)) "网络异常，请稍后重试" else (e.message ?: "未知错误")
                        if (!isSilent) SystemUtil.alert(context, msg)
                        Api.HttpException(-1, msg)
                    }
                }
            }

            // 密钥/证书错误时重建本地密钥、清除服务器公钥并重试一次（仅首次请求）
            if (!isRetry && Api.isKeyCertError(err.code, err.message)) {
                KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                return optionsRequest(
                    context,
                    url,
                    params,
                    isSilent,
                    true
                )
            }

            throw err
        }
    }

}
