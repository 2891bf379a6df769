package com.welvonix.app.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.MyResponseBody
import com.welvonix.app.entity.device.DeviceArgsEntity
import com.welvonix.app.router.Router
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.CryptUtil
import com.welvonix.app.utils.DeviceUtil
import com.welvonix.app.utils.KeyStoreUtil
import com.welvonix.app.utils.SystemUtil
import java.util.concurrent.CancellationException

object ApiService {
    private const val KEY_STORE_ALIAS = "hck_rsa_key"

    suspend fun devArgsList(context: Context, params: Map<String, Any?>?): List<DeviceArgsEntity> {
        val api = Api
        val url = "/dev/args/list"
        val showError = true
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")

        // A key/certificate error triggers one retry with a forced certificate refresh.
        var retried = false
        while (true) {
            // On a retry, or when no local private key is stored, the device certificate is
            // rebuilt even if a server key is cached.
            val forceRefresh = retried || KeyStoreUtil.getLocalPrivateKey(KEY_STORE_ALIAS) == null
            if (forceRefresh || KeyStoreUtil.getSrvPublicKeyFromPublic() == null) {
                if (!api.ensureDeviceCert(context, forceRefresh)) {
                    api.failKey(
                        if (KeyStoreUtil.getLocalPrivateKey(KEY_STORE_ALIAS) != null) "服务器 PEM 公钥未找到或解析失败"
                        else "本地私钥未找到或解析失败"
                    )
                }
            }

            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPublic()
            val localPrivateKey = KeyStoreUtil.getLocalPrivateKey(KEY_STORE_ALIAS)
            if (srvPublicKey == null || localPrivateKey == null) {
                api.failKey(
                    if (localPrivateKey == null) "本地私钥未找到或解析失败"
                    else "服务器 PEM 公钥未找到或解析失败"
                )
            }

            // Params are added after the base fields, so a caller key named url, time or token
            // replaces the built-in value.
            val payload = mutableMapOf<String, Any?>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            if (params != null) {
                payload.putAll(params)
            }

            try {
                try {
                    val json = Gson().toJson(payload)
                    val encrypted = CryptUtil.encryptData(json, srvPublicKey)
                    val deviceId = DeviceUtil.getEncryptDeviceId(context)
                    // Body layout: version prefix, encrypted device id, encrypted payload.
                    val body = "v01" + deviceId + encrypted
                    Log.d("HTTP_POST_BODY", deviceId)
                    Log.d("HTTP_POST_BODY", encrypted)
                    Log.d("HTTP_POST_BODY", body)

                    val response = api.postText("https://api.app.example" + "/proxy/app/post/public", body)
                    Log.d("ApiRequest", "Response: $response")

                    val type = object : TypeToken<MyResponseBody<String>>() {}.type
                    val responseBody: MyResponseBody<String> = Gson().fromJson(response, type)
                    val code = responseBody.code
                    // A 200 reply with no data is still raised as an HttpException carrying code
                    // 200, so it gets the warning branch below.
                    if (code != null && code == 200) {
                        val data = responseBody.data
                            ?: throw Api.HttpException(code, responseBody.message ?: "")
                        val decrypted = CryptUtil.decryptData(data, localPrivateKey)
                        Log.d("decryptData", decrypted)
                        return Gson().fromJson<List<DeviceArgsEntity>>(
                            decrypted,
                            object : TypeToken<List<DeviceArgsEntity>>() {}.type
                        ) as List<DeviceArgsEntity>
                    }
                    throw Api.HttpException(code ?: -1, responseBody.message ?: "")
                } catch (e: Exception) {
                    // Cancellation is rethrown unchanged so the coroutine stops without an alert
                    // or a wrapped error.
                    if (e is CancellationException) {
                        throw e
                    }
                    if (e is Api.HttpException) {
                        when (e.code) {
                            // These codes end the session and open login, and the exception is
                            // still rethrown afterwards.
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            400500 -> {}
                            else -> {
                                // No warning is shown for key or certificate errors, because the
                                // outer handler may retry them.
                                if (showError && !api.isKeyCertError(e.code, e.message)) {
                                    SystemUtil.showWarn(context, e.message)
                                }
                            }
                        }
                        throw Api.HttpException(e.code, e.message)
                    }
                    // Crypto failures take code 400500, which the branch above keeps silent.
                    if (api.isCryptoFailure(e)) {
                        throw Api.HttpException(400500, "数据解密失败")
                    }
                    val message = if (isNetworkException(e)) {
                        "网络异常，请稍后重试"
                    } else {
                        e.message ?: "未知错误"
                    }
                    if (showError) {
                        SystemUtil.alert(context, message)
                    }
                    // Every remaining failure reaches the caller as code -1.
                    throw Api.HttpException(-1, message)
                }
            } catch (e: Api.HttpException) {
                // Only one retry is made. A second key or certificate error, or any other error,
                // goes to the caller.
                if (retried || !api.isKeyCertError(e.code, e.message)) {
                    throw e
                }
                retried = true
            }
        }
    }
}
