package com.welvonix.app.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.MyResponseBody
import com.welvonix.app.entity.auth.CodeVerifyEntity
import com.welvonix.app.router.Router
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.CryptUtil
import com.welvonix.app.utils.DeviceUtil
import com.welvonix.app.utils.KeyStoreUtil
import com.welvonix.app.utils.SystemUtil
import java.util.concurrent.CancellationException

object ApiService {

    private inline fun <reified T> httpPostType() = object : TypeToken<T>() {}

    private inline fun <reified T> httpPostSrvKeyPublicType() = object : TypeToken<T>() {}

    suspend fun codeSend(context: Context, params: Map<String, Any?>): CodeVerifyEntity {
        Log.d("HTTP_POST_SRV_KEY", "url: /auth/code/send, data: $params")
        return httpPostSrvKeyPublic<CodeVerifyEntity>(context, "/auth/code/send", params, showAlert = true)
    }

    private suspend inline fun <reified T> httpPostSrvKeyPublic(
        context: Context,
        url: String,
        params: Map<String, Any?>,
        showAlert: Boolean,
        unwrapMember: Boolean = false
    ): T {
        var attempt = 0
        // Runs at most twice. The second pass happens only after a key or certificate error on the
        // first, and any error on the second pass is thrown.
        while (true) {
            // 1. 确保本地私钥与服务器公钥可用，重试时强制重新生成
            val needEnsure = attempt > 0 || KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null
            if (needEnsure || KeyStoreUtil.getSrvPublicKeyFromPublic() == null) {
                val ensureResult = Api.ensureDeviceCert(context, needEnsure)
                if (!ensureResult) {
                    val errorMsg = if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") != null) {
                        "服务器 PEM 公钥未找到或解析失败"
                    } else {
                        "本地私钥未找到或解析失败"
                    }
                    Api.failKey(errorMsg)
                }
            }

            // These checks sit outside the try, so anything thrown here skips the retry and alert
            // handling below.
            val srvKey = KeyStoreUtil.getSrvPublicKeyFromPublic()
            val localKp = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key")
            if (srvKey == null || localKp == null) {
                val msg = if (localKp == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败"
                Api.failKey(msg)
            }

            // 2. 准备请求数据
            val data: MutableMap<String, Any?> = mutableMapOf(
                "url" to url,
                "time" to System.currentTimeMillis()
            )
            data["token"] = CommonUtil.getToken()
            // Added last, so caller params with the keys "url", "time" or "token" replace the
            // built-in values.
            data.putAll(params)

            try {
                val jsonData = Gson().toJson(data)
                val encryptedData = CryptUtil.encryptData(jsonData, srvKey)
                val deviceId = DeviceUtil.getEncryptDeviceId(context)
                // The parts are joined without separators: "v01", then the device id, then the
                // encrypted JSON.
                val requestBody = "v01" + deviceId + encryptedData
                Log.d("HTTP_POST_BODY", deviceId)
                Log.d("HTTP_POST_BODY", encryptedData)
                Log.d("HTTP_POST_BODY", requestBody)

                // 3. 发送请求
                val postUrl = "https://uapi.example" + "/proxy/app/post/public"
                val responseBody = Api.postText(postUrl, requestBody)
                Log.d("ApiRequest", "Response: $responseBody")

                // 4. 解析响应
                val responseType = httpPostType<MyResponseBody>().type
                val myRespBody = Gson().fromJson<MyResponseBody>(responseBody, responseType)
                val code = myRespBody.code ?: -1
                if (code == 200) {
                    // A 200 response with null data becomes an HttpException with code 200, which
                    // goes through the same catch handling as other errors.
                    val obj = myRespBody.data as String? ?: throw Api.HttpException(code, myRespBody.message ?: "")
                    var json = CryptUtil.decryptData(obj, localKp)
                    Log.d("decryptData", json)
                    if (unwrapMember) {
                        json = Api.unwrapMemberPayload(json)
                    }
                    val type = httpPostSrvKeyPublicType<T>().type
                    return Gson().fromJson<Any?>(json, type) as T
                } else {
                    throw Api.HttpException(code, myRespBody.message ?: "")
                }
            } catch (e: Exception) {
                // Rethrown unchanged, so coroutine cancellation is never reported as an error or
                // retried.
                if (e is CancellationException) throw e
                var finalError: Api.HttpException = when (e) {
                    is Api.HttpException -> {
                        when (e.code) {
                            // These codes clear the token and username and open the login screen,
                            // with no alert.
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            400500 -> {}
                            else -> {
                                // Key and certificate errors show no alert, because they may still
                                // be retried.
                                if (showAlert && !Api.isKeyCertError(e.code, e.message)) {
                                    SystemUtil.showWarn(context, e.message)
                                }
                            }
                        }
                        Api.HttpException(e.code, e.message)
                    }
                    else -> {
                        // Crypto failures map to 400500, which shows no alert.
                        if (Api.isCryptoFailure(e)) {
                            Api.HttpException(400500, "数据解密失败")
                        } else {
                            val message = if (isNetworkException(e)) "网络异常，请稍后重试" else e.message ?: "未知错误"
                            if (showAlert) {
                                SystemUtil.alert(context, message)
                            }
                            Api.HttpException(-1, message)
                        }
                    }
                }

                // 密钥证书错误时仅重试一次
                if (attempt != 0 || !Api.isKeyCertError(finalError.code, finalError.message)) {
                    throw finalError
                }

                // Makes the next pass force key regeneration and ends retrying after one more
                // error.
                attempt = 1
            }
        }
    }
}
