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

    private const val TAG_HTTP_POST = "HTTP_POST_SRV_KEY"

    private const val CODE_NETWORK = -1

    // Posts the inspection data encrypted with the server public key and decrypts the reply
    // with the local private key. A key/certificate error triggers one retry with a fresh cert.
    suspend fun devInspectSave(context: Context, params: Map<String, Any>): String {
        val urlPath = "/fix/inspect/save"
        Log.d(TAG_HTTP_POST, "url: $urlPath, data: $params")
        val api = Api
        var retried = false
        while (true) {
            // A retry always forces a fresh certificate, even when both keys are still stored.
            val needCert = retried || KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null
            if (needCert || KeyStoreUtil.getSrvPublicKeyFromPublic() == null) {
                if (!api.ensureDeviceCert(context, needCert)) {
                    api.failKey(
                        if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败"
                    )
                }
            }
            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPublic()
            val userPriKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key")
            if (srvPublicKey == null || userPriKey == null) {
                api.failKey(
                    if (userPriKey == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败"
                )
            }

            // Rebuilt on every pass so a retry sends a new "time". Entries in params with the same
            // name replace "url", "time" or "token".
            val data: MutableMap<String, Any?> = mutableMapOf(
                "url" to urlPath,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            data.putAll(params)

            try {
                try {
                    val json = Gson().toJson(data)
                    val encryptedContent = CryptUtil.encryptData(json, srvPublicKey)
                    val encryptedDeviceId = DeviceUtil.getEncryptDeviceId(context)
                    // The body is the "v01" prefix, then the encrypted device id, then the
                    // encrypted payload, joined with no separator.
                    val requestBody = "v01$encryptedDeviceId$encryptedContent"

                    Log.d("HTTP_POST_BODY", encryptedDeviceId)
                    Log.d("HTTP_POST_BODY", encryptedContent)
                    Log.d("HTTP_POST_BODY", requestBody)

                    val url = "https://uapi.service.example" + "/proxy/app/post/public"
                    val body = api.postText(url, requestBody)
                    Log.d("ApiRequest", "Response: $body")

                    val responseBody: MyResponseBody =
                        Gson().fromJson(body, object : TypeToken<MyResponseBody>() {}.type)
                    val res = responseBody.code
                    if (res != null && res == 200) {
                        // A 200 reply with no data is raised as an error that keeps code 200.
                        val encryptedData = responseBody.data as String?
                            ?: throw Api.HttpException(res, responseBody.message ?: "")
                        val decrypted = CryptUtil.decryptData(encryptedData, userPriKey)
                        Log.d("decryptData", decrypted)

                        // The decrypted text is a JSON string literal, so it is parsed once more
                        // to unwrap the plain string.
                        return Gson().fromJson<Any>(decrypted, object : TypeToken<String>() {}.type) as String
                    }
                    throw Api.HttpException(res ?: CODE_NETWORK, responseBody.message ?: "")
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Api.HttpException) {
                    when (e.code) {
                        400103, 400503, 502000, 502006, 502012 -> {
                            CommonUtil.clearToken()
                            CommonUtil.clearUsername()
                            Router.getInstance().navigateToLogin(context)
                        }

                        400500 -> Unit
                        else -> if (!api.isKeyCertError(e.code, e.message)) {
                            SystemUtil.showWarn(context, e.message)
                        }
                    }
                    // This throw and those below reach only the outer catch, since sibling clauses
                    // don't catch each other.
                    throw Api.HttpException(e.code, e.message)
                } catch (e: Exception) {
                    if (api.isCryptoFailure(e)) {
                        throw Api.HttpException(400500, "数据解密失败")
                    }
                    val errMsg = if (isNetworkException(e)) "网络异常，请稍后重试" else e.message ?: "未知错误"
                    SystemUtil.alert(context, errMsg)
                    throw Api.HttpException(CODE_NETWORK, errMsg)
                }
            } catch (e: Api.HttpException) {
                // At most one retry, and only for key or certificate errors.
                if (retried || !api.isKeyCertError(e.code, e.message)) {
                    throw e
                }
                retried = true
            }
        }
    }
}
