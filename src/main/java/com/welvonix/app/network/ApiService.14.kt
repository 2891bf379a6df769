package com.welvonix.app.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.MyResponseBody
import com.welvonix.app.network.Api.HttpException
import com.welvonix.app.router.Router
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.CryptUtil
import com.welvonix.app.utils.DeviceUtil
import com.welvonix.app.utils.KeyStoreUtil
import com.welvonix.app.utils.SystemUtil
import java.util.concurrent.CancellationException

object ApiService {
    /**
     * Binds a member account: prepares the RSA keys, encrypts and posts the
     * payload, and retries once after a key certificate error.
     */
    suspend fun mineBind(context: Context?, params: Map<String, Any>?): String {
        val url = "/mine/bind"
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")
        var retried = false
        while (true) {
            // After a failed first attempt the key pair has been regenerated, so the new public
            // key must go to the server.
            var shouldUploadLocalPublicKey = retried
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                val generated = KeyStoreUtil.generateKeyPair("hck_rsa_user_key")
                if (!generated) {
                    Api.failKey("本地私钥未找到或解析失败")
                }
                // A newly generated local key pair is unknown to the server, so its public key is
                // attached.
                shouldUploadLocalPublicKey = true
            }
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                val fetched = Api.refreshUserMemberKey(context)
                if (!fetched) {
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                // Fetching a server key clears the upload flag, even on the retry pass.
                shouldUploadLocalPublicKey = false
            }
            // Both keys are read again because the steps above may have replaced them.
            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            val privateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            if (srvPublicKey == null || privateKey == null) {
                Api.failKey(
                    if (privateKey == null) "本地私钥未找到或解析失败"
                    else "服务器 PEM 公钥未找到或解析失败"
                )
            }
            val requestBody = linkedMapOf<String, Any?>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.token
            )
            if (params != null) {
                // Added after url, time and token, so entries in params with those names replace
                // them.
                requestBody.putAll(params)
            }
            if (shouldUploadLocalPublicKey) {
                val localPublicKeyBase64 = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                if (localPublicKeyBase64.isNotEmpty()) {
                    requestBody["user_pub_key"] = localPublicKeyBase64
                }
            }
            try {
                val sendJson = Gson().toJson(requestBody)
                val encryptedData = CryptUtil.encryptData(sendJson, srvPublicKey)
                val encryptDeviceInfo = DeviceUtil.getEncryptDeviceId(context)
                // No separator: the payload is "v01", then the device info, then the encrypted
                // JSON.
                val body = "v01" + encryptDeviceInfo + encryptedData
                Log.d("HTTP_POST_BODY", encryptDeviceInfo)
                Log.d("HTTP_POST_BODY", encryptedData)
                Log.d("HTTP_POST_BODY", body)

                val apiPath = "/proxy/app/post/private"
                val fullUrl = "https://api.service.example" + apiPath
                // 直接使用字符串发送（不解析为 JsonElement）
                val response = Api.postText(fullUrl, body)
                Log.d("ApiRequest", "Response: $response")

                val responseType = object : TypeToken<MyResponseBody<String>>() {}.type
                val responseBody: MyResponseBody<String> = Gson().fromJson(response, responseType)
                val code = responseBody.code
                // A missing code is reported as -1.
                if (code == null || code != 200) {
                    throw HttpException(code ?: -1, responseBody.message ?: "")
                }
                val decodeData = responseBody.data
                if (decodeData == null) {
                    throw HttpException(code, responseBody.message ?: "")
                }
                val decryptedData = CryptUtil.decryptData(decodeData, privateKey)
                Log.d("decryptData", decryptedData)
                // The reply is unwrapped only when this request carried the local public key.
                val finalDecryptedPayload = if (shouldUploadLocalPublicKey) Api.unwrapMemberPayload(decryptedData) else decryptedData
                return Gson().fromJson(finalDecryptedPayload, object : TypeToken<String>() {}.type) as String
            } catch (error: Exception) {
                // Cancellation is rethrown untouched so it never becomes an alert or a retry.
                if (error is CancellationException) {
                    throw error
                }
                val resolvedError = if (error is HttpException) {
                    val errCode = error.code
                    val errMessage = error.message
                    when (errCode) {
                        400500 -> Unit
                        // These codes end the session: the token and username are cleared and the
                        // login screen is shown.
                        400103, 400503, 502000, 502006, 502012 -> {
                            CommonUtil.clearToken()
                            CommonUtil.clearUsername()
                            Router.getInstance().navigateToLogin(context)
                        }
                        else -> if (!Api.isKeyCertError(errCode, errMessage)) {
                            SystemUtil.showWarn(context, errMessage)
                        }
                    }
                    HttpException(errCode, errMessage)
                } else if (Api.isCryptoFailure(error)) {
                    // Crypto failures become 400500, and no message is shown for them.
                    HttpException(400500, "数据解密失败")
                } else {
                    val message = if (isNetworkException(error)) "网络异常，请稍后重试" else (error.message ?: "未知错误")
                    SystemUtil.alert(context, message)
                    HttpException(-1, message)
                }
                // Only a key certificate error on the first attempt leads to a retry, so there are
                // at most two attempts.
                if (retried || !Api.isKeyCertError(resolvedError.code, resolvedError.message)) {
                    throw resolvedError
                }
                // Regenerate the local key pair, drop the cached server key and retry once.
                KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                retried = true
            }
        }
    }

}
