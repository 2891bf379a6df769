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

/**
 * Each call makes at most two attempts: a key or certificate error on the first attempt renews the
 * keys and retries once, and any error on the second attempt is thrown.
 */
object ApiService {

    private const val URL_UPDATE_AVATAR = "/mine/update/avatar"

    // Sends the avatar update encrypted with the server key; retries once with new keys after a key error.
    suspend fun updateAvatar(context: Context?, params: Map<String, Any>?): String {
        Log.d("HTTP_POST_SRV_KEY", "url: $URL_UPDATE_AVATAR, data: $params")
        var forceRefreshKeys = false

        while (true) {
            // On a retry the local key pair is new, so its public key is sent again.
            var userKeyFlag = forceRefreshKeys

            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                val ok = KeyStoreUtil.generateKeyPair("hck_rsa_user_key")
                if (!ok) Api.failKey("本地私钥未找到或解析失败")
                userKeyFlag = true
            }

            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                val ok = Api.refreshUserMemberKey(context)
                if (!ok) Api.failKey("服务器 PEM 公钥未找到或解析失败")
                // Fetching the server key comes after local key generation, so a refetch clears
                // the flag: no public key is sent and the reply is not unwrapped.
                userKeyFlag = false
            }

            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            val localPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            if (srvPublicKey == null || localPrivateKey == null) {
                Api.failKey(if (localPrivateKey == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败")
            }

            val mergedData = mutableMapOf<String, Any?>(
                "url" to URL_UPDATE_AVATAR,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            // Caller params are added last, so they override url, time and token if they use the
            // same keys.
            params?.let { mergedData.putAll(it) }
            // A freshly generated local key pair is sent along so the server can encrypt the reply
            if (userKeyFlag) {
                val publicKey = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                if (publicKey.isNotEmpty()) {
                    mergedData["user_pub_key"] = publicKey
                }
            }

            try {
                val jsonStr = Gson().toJson(mergedData)
                Log.d("httpPost", Gson().toJson(mergedData - "token"))

                val encryptedData = CryptUtil.encryptData(jsonStr, srvPublicKey)
                val encryptMcu = DeviceUtil.getEncryptDeviceId(context)

                // The body is the "v01" prefix, then the encrypted device id, then the encrypted
                // payload, with no separator.
                val postBody = "v01$encryptMcu$encryptedData"
                Log.d("HTTP_POST_BODY", encryptMcu)
                Log.d("HTTP_POST_BODY", encryptedData)
                Log.d("HTTP_POST_BODY", postBody)

                val finalUrl = "https://uapi.backend.example" + "/proxy/app/post/private"
                val responseStr = Api.postText(finalUrl, postBody)
                Log.d("ApiRequest", "Response: $responseStr")

                val responseType = object : TypeToken<MyResponseBody>() {}.type
                val responseJson: MyResponseBody = Gson().fromJson(responseStr, responseType)

                // A missing code counts as -1, which goes to the error branch.
                val code = responseJson.code ?: -1
                if (code == 200) {
                    val dataStr = responseJson.data as String?
                    if (dataStr == null) {
                        throw Api.HttpException(code, responseJson.message.orEmpty())
                    }

                    var dt = CryptUtil.decryptData(dataStr, localPrivateKey)
                    Log.d("decryptData", dt)
                    // The reply is unwrapped only in a request that carried the user public key.
                    if (userKeyFlag) {
                        dt = Api.unwrapMemberPayload(dt)
                    }

                    return Gson().fromJson<String?>(dt, object : TypeToken<String>() {}.type) as String
                } else {
                    throw Api.HttpException(code, responseJson.message.orEmpty())
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so it is never turned into an alert or a retry.
                if (e is CancellationException) throw e
                val firstErr = when (e) {
                    is Api.HttpException -> {
                        when (e.code) {
                            // Crypto failures are mapped to this code below, so they show no
                            // warning.
                            400500 -> {
                                // No warning for decryption failures
                            }
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            else -> {
                                if (!Api.isKeyCertError(e.code, e.message)) {
                                    SystemUtil.showWarn(context, e.message)
                                }
                            }
                        }
                        Api.HttpException(e.code, e.message)
                    }
                    else -> {
                        if (Api.isCryptoFailure(e)) {
                            Api.HttpException(400500, "数据解密失败")
                        } else {
                            val msg = if (isNetworkException(e)) "网络异常，请稍后重试" else (e.message ?: "未知错误")
                            SystemUtil.alert(context, msg)
                            Api.HttpException(-1, msg)
                        }
                    }
                }

                // forceRefreshKeys stops a second key renewal.
                if (!forceRefreshKeys && Api.isKeyCertError(firstErr.code, firstErr.message)) {
                    KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                    KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                    forceRefreshKeys = true
                } else {
                    throw firstErr
                }
            }
        }
    }

}
