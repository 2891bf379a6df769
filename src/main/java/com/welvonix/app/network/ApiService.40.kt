package com.welvonix.app.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.MyResponseBody
import com.welvonix.app.entity.device.DeviceIssueEntity
import com.welvonix.app.network.Api.HttpException
import com.welvonix.app.router.Router
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.CryptUtil
import com.welvonix.app.utils.DeviceUtil
import com.welvonix.app.utils.KeyStoreUtil
import com.welvonix.app.utils.SystemUtil
import java.util.concurrent.CancellationException

object ApiService {

    // 核心请求流程
    suspend fun devArgsIssue(context: Context, params: Map<String, Any>): DeviceIssueEntity {
        val url = "/dev/args/issue"
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")
        var forced = false
        // Runs at most twice: a key/cert error on the first pass sets forced and loops once more,
        // and any error on the second pass is rethrown.
        while (true) {
            val needKeyCert = forced || KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null
            if (needKeyCert || KeyStoreUtil.getSrvPublicKeyFromPublic() == null) {
                if (!Api.ensureDeviceCert(context, needKeyCert)) {
                    Api.failKey(
                        if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") != null) "服务器 PEM 公钥未找到或解析失败"
                        else "本地私钥未找到或解析失败"
                    )
                }
            }
            val serverPublicKey = KeyStoreUtil.getSrvPublicKeyFromPublic()
            val localPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key")

            // Both keys are read again after ensureDeviceCert, so the request always uses whatever
            // it just stored.
            if (serverPublicKey == null || localPrivateKey == null) {
                Api.failKey(
                    if (localPrivateKey == null) "本地私钥未找到或解析失败"
                    else "服务器 PEM 公钥未找到或解析失败"
                )
            }

            // 构建请求数据
            val requestData = mutableMapOf<String, Any?>().apply {
                put("url", url)
                put("time", System.currentTimeMillis())
                put("token", CommonUtil.getToken())
                // Added last, so an entry in params named url, time or token replaces the value
                // set above.
                putAll(params)
            }

            try {
                try {
                    val jsonData = Gson().toJson(requestData)

                    // 加密数据
                    val encryptedData = CryptUtil.encryptData(jsonData, serverPublicKey)
                    val deviceCode = DeviceUtil.getEncryptDeviceId(context)

                    // 构建POST请求体
                    val postBody = "v01$deviceCode$encryptedData"
                    Log.d("HTTP_POST_BODY", deviceCode)
                    Log.d("HTTP_POST_BODY", encryptedData)
                    Log.d("HTTP_POST_BODY", postBody)

                    // 发送请求
                    val postUrl = "https://api.service.example/proxy/app/post/public"
                    val responseBody = Api.postText(postUrl, postBody)

                    Log.d("ApiRequest", "Response: $responseBody")

                    // 解析响应
                    val responseType = object : TypeToken<MyResponseBody>() {}.type
                    val postResult = Gson().fromJson<MyResponseBody>(responseBody, responseType)
                    val code = postResult.code

                    // A missing code counts as failure and is rethrown as -1.
                    if (code != null && code == 200) {
                        val encryptData = postResult.data as String?
                            ?: throw HttpException(code, postResult.message ?: "")
                        val decryptedData = CryptUtil.decryptData(encryptData, localPrivateKey)

                        Log.d("decryptData", decryptedData)

                        return Gson().fromJson<DeviceIssueEntity>(
                            decryptedData,
                            object : TypeToken<DeviceIssueEntity>() {}.type
                        ) as DeviceIssueEntity
                    } else {
                        throw HttpException(code ?: -1, postResult.message ?: "")
                    }
                } catch (e: Exception) {
                    // Cancellation is rethrown as is so it is not turned into an HttpException or
                    // an alert.
                    if (e is CancellationException) throw e
                    when (e) {
                        is HttpException -> {
                            when (e.code) {
                                // These codes clear the stored login and open the login screen,
                                // then still rethrow.
                                400103, 400503, 502000, 502006, 502012 -> {
                                    CommonUtil.clearToken()
                                    CommonUtil.clearUsername()
                                    Router.instance.navigateToLogin(context)
                                }
                                400500 -> {
                                }
                                else -> {
                                    // Key/cert errors get no warning here because the outer catch
                                    // may retry them.
                                    if (!Api.isKeyCertError(e.code, e.message)) {
                                        SystemUtil.showWarn(context, e.message)
                                    }
                                }
                            }
                            throw HttpException(e.code, e.message)
                        }
                        else -> {
                            if (Api.isCryptoFailure(e)) {
                                // Reported as 400500, the code that shows no warning above.
                                throw HttpException(400500, "数据解密失败")
                            }
                            val message = if (isNetworkException(e)) {
                                "网络异常，请稍后重试"
                            } else {
                                e.message ?: "未知错误"
                            }
                            SystemUtil.alert(context, message)
                            throw HttpException(-1, message)
                        }
                    }
                }
            } catch (e: HttpException) {
                // 密钥证书错误时强制刷新证书并重试一次
                if (forced || !Api.isKeyCertError(e.code, e.message)) throw e
                // On the retry, needKeyCert is true even if a private key exists, so
                // ensureDeviceCert is asked to refresh the key and cert.
                forced = true
            }
        }
    }
}
