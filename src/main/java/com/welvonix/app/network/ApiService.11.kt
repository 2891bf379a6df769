package com.welvonix.app.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.MyResponseBody
import com.welvonix.app.entity.mine.ProfileEntity
import com.welvonix.app.router.Router
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.CryptUtil
import com.welvonix.app.utils.DeviceUtil
import com.welvonix.app.utils.KeyStoreUtil
import com.welvonix.app.utils.SystemUtil
import java.util.concurrent.CancellationException

object ApiService {

    suspend fun profile(context: Context): ProfileEntity {
        val url = "/mine/profile"
        val data: Map<String, Any?>? = null
        val showError = true
        var rsaKeyRetried = false
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $data")

        // Runs at most twice: a success returns, and a failure throws unless it is the first key
        // or certificate rejection, which loops once more.
        while (true) {
            // After a retry the local key pair is new, so its public key starts out included in
            // the request.
            var userKeyIncluded = rsaKeyRetried

            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                if (!KeyStoreUtil.generateKeyPair("hck_rsa_user_key")) {
                    Api.failKey("本地私钥未找到或解析失败")
                }
                // A freshly generated pair is announced by sending its public key.
                userKeyIncluded = true
            }

            if (KeyStoreUtil.srvPublicKeyFromPrivate == null) {
                if (!Api.refreshUserMemberKey(context)) {
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                userKeyIncluded = false
            }

            val firstPem = KeyStoreUtil.srvPublicKeyFromPrivate
            val localPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            // Both keys are read again because generation or refresh above may have replaced them.
            if (firstPem == null || localPrivateKey == null) {
                Api.failKey(
                    if (localPrivateKey == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败"
                )
            }

            val jsonObject = mutableMapOf<String, Any?>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            if (data != null) {
                jsonObject.putAll(data)
            }
            if (userKeyIncluded) {
                val localPublicKeyBase64 = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                if (!localPublicKeyBase64.isNullOrEmpty()) {
                    jsonObject["user_pub_key"] = localPublicKeyBase64
                }
            }

            try {
                val requestJson = Gson().toJson(jsonObject)
                val encryptData = CryptUtil.encryptData(requestJson, firstPem)
                val deviceId = DeviceUtil.getEncryptDeviceId(context)
                // The body is the literal "v01", then the device id, then the ciphertext, with no
                // separators.
                val dataStr = "v01${deviceId}${encryptData}"
                Log.d("HTTP_POST_BODY", deviceId)
                Log.d("HTTP_POST_BODY", encryptData)
                Log.d("HTTP_POST_BODY", dataStr)

                val uri = "https://api.service.example" + "/proxy/app/post/private"
                val rawResponse = Api.postText(uri, dataStr)
                Log.d("ApiRequest", "Response: $rawResponse")

                val response: MyResponseBody<String> = Gson().fromJson(
                    rawResponse,
                    object : TypeToken<MyResponseBody<String>>() {}.type
                )
                val code = response.code
                if (code == null || code != 200) {
                    throw Api.HttpException(code ?: -1, response.message.orEmpty())
                }

                // A 200 response with null data is still an error, carrying code 200.
                val payload = response.data ?: throw Api.HttpException(code, response.message.orEmpty())
                var decryptData = CryptUtil.decryptData(payload, localPrivateKey)
                Log.d("decryptData", decryptData)
                // The payload is unwrapped only when this request sent user_pub_key.
                if (userKeyIncluded) {
                    decryptData = Api.unwrapMemberPayload(decryptData)
                }
                return Gson().fromJson<Any>(
                    decryptData,
                    object : TypeToken<ProfileEntity>() {}.type
                ) as ProfileEntity
            } catch (e: Exception) {
                // Cancellation is rethrown so it is never turned into an error alert.
                if (e is CancellationException) throw e
                val httpError: Api.HttpException = when {
                    e is Api.HttpException -> {
                        when (e.code) {
                            // These codes end the session: token and username are cleared and
                            // login opens. 400500 stays silent.
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            400500 -> { }
                            else -> {
                                if (showError && !Api.isKeyCertError(e.code, e.message)) {
                                    SystemUtil.showWarn(context, e.message)
                                }
                            }
                        }
                        Api.HttpException(e.code, e.message)
                    }
                    // Crypto failures become 400500, so no warning is shown for them.
                    Api.isCryptoFailure(e) -> Api.HttpException(400500, "数据解密失败")
                    else -> {
                        val message = when {
                            e.isNetworkException() -> "网络异常，请稍后重试"
                            else -> e.message ?: "未知错误"
                        }
                        if (showError) {
                            SystemUtil.alert(context, message)
                        }
                        Api.HttpException(-1, message)
                    }
                }

                if (rsaKeyRetried || !Api.isKeyCertError(httpError.code, httpError.message)) {
                    throw httpError
                }

                // Key or certificate rejected: regenerate the local key pair and retry once.
                KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                // Clearing the server key forces a refresh on the next pass.
                KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                rsaKeyRetried = true
            }
        }
    }
}
