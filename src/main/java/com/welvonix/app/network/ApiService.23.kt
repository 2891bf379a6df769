package com.welvonix.app.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.MyResponseBody
import com.welvonix.app.entity.mine.FeedbackEntity
import com.welvonix.app.router.Router
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.CryptUtil
import com.welvonix.app.utils.DeviceUtil
import com.welvonix.app.utils.KeyStoreUtil
import com.welvonix.app.utils.SystemUtil
import java.util.concurrent.CancellationException

object ApiService {

    // Loads the feedback list: makes sure the key pairs exist, sends the encrypted POST,
    // decrypts the reply and maps failures to errors. A key/cert error is retried once
    // with a freshly generated user key pair.
    @Throws(Api.HttpException::class)
    suspend fun feedbackList(context: Context): List<FeedbackEntity> {
        val url = "/mine/feedback/list"
        Log.d("HTTP_POST_SRV_KEY", "url: /mine/feedback/list, data: null")

        var retried = false
        while (true) {
            // After a key reset the new user public key has to be sent along
            var hasUserPublicKey = retried
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                if (!KeyStoreUtil.generateKeyPair("hck_rsa_user_key")) {
                    Api.failKey("本地私钥未找到或解析失败")
                }
                hasUserPublicKey = true
            }

            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                if (!Api.refreshUserMemberKey(context)) {
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                // This overrides the flag set above or by a retry: right after a server key
                // refresh, no user_pub_key is sent and the reply is not unwrapped.
                hasUserPublicKey = false
            }

            // Read again because the generation and refresh steps above may have replaced both
            // keys.
            val srvPem = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            val userPrivate = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            if (srvPem == null || userPrivate == null) {
                Api.failKey(
                    if (userPrivate == null) "本地私钥未找到或解析失败"
                    else "服务器 PEM 公钥未找到或解析失败",
                )
            }

            val payload = buildMap<String, Any?> {
                put("url", url)
                put("time", System.currentTimeMillis())
                put("token", CommonUtil.getToken())
                if (hasUserPublicKey) {
                    val publicKey = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                    if (publicKey.isNotEmpty()) {
                        put("user_pub_key", publicKey)
                    }
                }
            }

            val error: Api.HttpException = try {
                val json = Gson().toJson(payload)
                val encrypted = CryptUtil.encryptData(json, srvPem)
                val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                // The body is the "v01" prefix, the encrypted device id and the ciphertext, joined
                // with no separator.
                val body = "v01$encryptDeviceId$encrypted"
                Log.d("HTTP_POST_BODY", encryptDeviceId)
                Log.d("HTTP_POST_BODY", encrypted)
                Log.d("HTTP_POST_BODY", body)

                val rawBody = Api.postText("https://backend.example" + "/proxy/app/post/private", body)
                Log.d("ApiRequest", "Response: $rawBody")
                val response = Gson().fromJson<MyResponseBody<String>>(
                    rawBody,
                    object : TypeToken<MyResponseBody<String>>() {}.type,
                )

                val code = response.code
                if (code == 200) {
                    val encryptedData = response.data
                        ?: throw Api.HttpException(code, response.message ?: "")
                    var decrypted = CryptUtil.decryptData(encryptedData, userPrivate)
                    Log.d("decryptData", decrypted)
                    // The reply is wrapped only when user_pub_key was sent in this request.
                    if (hasUserPublicKey) {
                        decrypted = Api.unwrapMemberPayload(decrypted)
                    }
                    val resultData: Any? = Gson().fromJson(
                        decrypted,
                        object : TypeToken<List<FeedbackEntity>>() {}.type,
                    )
                    @Suppress("UNCHECKED_CAST")
                    return resultData as List<FeedbackEntity>
                }
                // A missing code becomes -1.
                throw Api.HttpException(code ?: -1, response.message ?: "")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Api.HttpException) {
                when (error.code) {
                    // These codes end the session: the token and username are cleared and the
                    // login screen opens.
                    400103, 400503, 502000, 502006, 502012 -> {
                        CommonUtil.clearToken()
                        CommonUtil.clearUsername()
                        Router.instance.navigateToLogin(context)
                    }
                    400500 -> Unit
                    else -> {
                        // Key/cert errors show no warning because they may still be retried.
                        if (!Api.isKeyCertError(error.code, error.message)) {
                            SystemUtil.showWarn(context, error.message)
                        }
                    }
                }
                Api.HttpException(error.code, error.message)
            } catch (error: Exception) {
                if (Api.isCryptoFailure(error)) {
                    // Decryption failures get the silent code 400500 and show no alert.
                    Api.HttpException(400500, "数据解密失败")
                } else {
                    val userMessage = if (error.isNetworkException()) {
                        "网络异常，请稍后重试"
                    } else {
                        error.message ?: "未知错误"
                    }
                    SystemUtil.alert(context, userMessage)
                    Api.HttpException(-1, userMessage)
                }
            }

            // Only a key/cert error on the first pass is retried; every other error, and any error
            // on the second pass, is thrown to the caller.
            if (retried || !Api.isKeyCertError(error.code, error.message)) {
                throw error
            }
            // Forces a new user key pair and drops the stored server key, so the next pass fetches
            // the server key again before sending.
            KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
            KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
            retried = true
        }
    }

}
