package com.welvonix.app.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.MyResponseBody
import com.welvonix.app.entity.device.WineEntity
import com.welvonix.app.router.Router
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.CryptUtil
import com.welvonix.app.utils.DeviceUtil
import com.welvonix.app.utils.KeyStoreUtil
import com.welvonix.app.utils.SystemUtil
import java.util.concurrent.CancellationException

object ApiService {
    private fun httpPostType(): TypeToken<MyResponseBody> {
        return object : TypeToken<MyResponseBody>() {}
    }

    private fun wineListType(): TypeToken<List<WineEntity>> {
        return object : TypeToken<List<WineEntity>>() {}
    }

    suspend fun wineList(context: Context, params: Map<String, Any>?): List<WineEntity> {
        val url = "/dev/wine/list"
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")

        // A key or certificate error triggers one retry with a fresh key pair
        var retried = false
        while (true) {
            // On the retry pass the public key of the regenerated pair is sent with the request.
            var useUserKey = retried
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                val ok = KeyStoreUtil.generateKeyPair("hck_rsa_user_key")
                if (!ok) {
                    Api.failKey("本地私钥未找到或解析失败")
                }
                useUserKey = true
            }
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                if (!Api.refreshUserMemberKey(context)) {
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                // Refreshing the server key turns off sending the user key, even when the local
                // pair was just created.
                useUserKey = false
            }
            val srvPub = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            val privateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            if (srvPub == null || privateKey == null) {
                if (privateKey == null) {
                    Api.failKey("本地私钥未找到或解析失败")
                } else {
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
            }

            // 合并通用字段
            val requestData = mutableMapOf<String, Any?>()
            requestData["url"] = url
            requestData["time"] = System.currentTimeMillis()
            requestData["token"] = CommonUtil.getToken()
            // Caller params are added last, so they override url, time or token.
            if (params != null) requestData.putAll(params)
            if (useUserKey) {
                val userKey = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                if (userKey.isNotEmpty()) requestData["user_pub_key"] = userKey
            }
            try {
                val jsonPlain = Gson().toJson(requestData)
                val encrypted = CryptUtil.encryptData(jsonPlain, srvPub!!)

                val encodeProjectId = DeviceUtil.getEncryptDeviceId(context)
                // The body is "v01", then the encrypted device id, then the ciphertext, with no
                // separators.
                val encodedData = "v01" + encodeProjectId + encrypted
                Log.d("HTTP_POST_BODY", encodeProjectId)
                Log.d("HTTP_POST_BODY", encrypted)
                Log.d("HTTP_POST_BODY", encodedData)
                val fullUrl = "https://api.vendor.example" + "/proxy/app/post/private"

                val responseText = Api.postText(fullUrl, encodedData)
                Log.d("ApiRequest", "Response: $responseText")

                val respType = httpPostType()
                val result: MyResponseBody = Gson().fromJson(responseText, respType.type)
                val code = result.code
                // A missing code counts as failure and is reported as -1.
                if (code != null && code == 200) {
                    val encData = result.data as String? ?: throw Api.HttpException(code, result.message ?: "")
                    var decryptData = CryptUtil.decryptData(encData, privateKey!!)
                    Log.d("decryptData", decryptData)
                    // Replies to requests that carried the user key must be unwrapped before
                    // parsing.
                    if (useUserKey) decryptData = Api.unwrapMemberPayload(decryptData)
                    val typeToken = wineListType()
                    return Gson().fromJson<Any>(decryptData, typeToken.type) as List<WineEntity>
                } else {
                    throw Api.HttpException(code ?: -1, result.message ?: "")
                }
            } catch (e: Exception) {
                // Every failure except cancellation ends up as an HttpException in error; a
                // CancellationException escapes this catch, so cancellation is never retried or
                // alerted.
                val error = try {
                    if (e is CancellationException) throw e
                    if (e is Api.HttpException) {
                        when (e.code) {
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            // 400500, also used for local decryption failures, shows no warning.
                            400500 -> {}
                            else -> if (!Api.isKeyCertError(e.code, e.message)) {
                                SystemUtil.showWarn(context, e.message)
                            }
                        }
                        throw Api.HttpException(e.code, e.message)
                    }
                    if (Api.isCryptoFailure(e)) {
                        throw Api.HttpException(400500, "数据解密失败")
                    }
                    val message = if (isNetworkException(e)) {
                        "网络异常，请稍后重试"
                    } else {
                        e.message ?: "未知错误"
                    }
                    SystemUtil.alert(context, message)
                    throw Api.HttpException(-1, message)
                } catch (httpError: Api.HttpException) {
                    httpError
                }
                // There is at most one retry, and only for key or certificate errors; any other
                // error, or a second failure, propagates.
                if (retried || !Api.isKeyCertError(error.code, error.message)) {
                    throw error
                }
                // Forcing a new local pair and dropping the cached server key makes the next pass
                // fetch a fresh server key.
                KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                retried = true
            }
        }
    }
}
