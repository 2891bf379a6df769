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

import java.lang.reflect.Type
import java.util.concurrent.CancellationException

/**
 * Posts the feedback params encrypted, and after a key or certificate error regenerates the key
 * pair and retries exactly once.
 */
object ApiService {

    @Throws(Api.HttpException::class)
    suspend fun feedbackSave(context: Context, params: Map<String, Any>?): String {
        val url = "/mine/feedback/save"
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")
        var keyCertRetried = 0
        while (true) {
            // On the retry pass the local public key is sent again, since the key pair was just
            // regenerated.
            var isMember = if (keyCertRetried > 0) true else false
            val userKey = "hck_rsa_user_key"
            if (KeyStoreUtil.getLocalPrivateKey(userKey) == null) {
                if (!KeyStoreUtil.generateKeyPair(userKey)) {
                    Api.failKey("本地私钥未找到或解析失败")
                }
                isMember = true
            }
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                if (!Api.refreshUserMemberKey(context)) {
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                // The refreshed server key does not need the local public key in the payload
                isMember = false
            }
            val publicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            val privateKey = KeyStoreUtil.getLocalPrivateKey(userKey)
            if (publicKey == null || privateKey == null) {
                Api.failKey(if (privateKey == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败")
            }
            val baseParams: MutableMap<String, Any?> = mutableMapOf(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            if (params != null) {
                baseParams.putAll(params)
            }
            if (isMember) {
                val key = KeyStoreUtil.getLocalPublicKeyBase64(userKey)
                if (key.isNotEmpty()) {
                    baseParams["user_pub_key"] = key
                }
            }
            try {
                try {
                    val gson = Gson()
                    val json = gson.toJson(baseParams)
                    val enc = CryptUtil.encryptData(json, publicKey)
                    val deviceId = DeviceUtil.getEncryptDeviceId(context)
                    // The request body is the "v01" prefix, then the encrypted device id, then the
                    // ciphertext, joined with no separator.
                    val full = "v01$deviceId$enc"
                    Log.d("HTTP_POST_BODY", deviceId)
                    Log.d("HTTP_POST_BODY", enc)
                    Log.d("HTTP_POST_BODY", full)
                    val baseUrl = "https://uapi.app-backend.example"
                    val text = Api.postText("$baseUrl/proxy/app/post/private", full)
                    Log.d("ApiRequest", "Response: $text")
                    val mt: Type = object : TypeToken<MyResponseBody>() {}.type
                    val body = Gson().fromJson<MyResponseBody>(text, mt)
                    val code = body.code
                    if (code != null && code == 200) {
                        val encryptedData = body.data as String?
                            ?: throw Api.HttpException(code, body.message ?: "")
                        val raw = CryptUtil.decryptData(encryptedData, privateKey)
                        Log.d("decryptData", raw)
                        val decoded = if (isMember) Api.unwrapMemberPayload(raw) else raw
                        // The decrypted payload is itself a JSON string literal, so it is parsed
                        // again to get the plain String.
                        val result: Any? = Gson().fromJson(decoded, object : TypeToken<String>() {}.type)
                        return result as String
                    }
                    val msg = body.message ?: ""
                    throw Api.HttpException(code ?: -1, msg)
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (http: Api.HttpException) {
                    when (http.code) {
                        400103, 400503, 502000, 502006, 502012 -> {
                            CommonUtil.clearToken()
                            CommonUtil.clearUsername()
                            Router.getInstance().navigateToLogin(context)
                        }
                        // 400500 shows no warning; the crypto-failure path below raises this code
                        // from inside a catch clause, so it skips these sibling handlers and
                        // reaches the outer one without an alert.
                        400500 -> {}
                        else -> {
                            if (!Api.isKeyCertError(http.code, http.message)) {
                                SystemUtil.showWarn(context, http.message)
                            }
                        }
                    }
                    // Rethrown so the outer catch can check for a key or certificate error and
                    // decide whether to retry.
                    throw Api.HttpException(http.code, http.message)
                } catch (ex: Exception) {
                    val msg: String = if (Api.isCryptoFailure(ex)) {
                        throw Api.HttpException(400500, "数据解密失败")
                    } else if (ex.isNetworkException()) {
                        "网络异常，请稍后重试"
                    } else {
                        ex.message ?: "未知错误"
                    }
                    SystemUtil.alert(context, msg)
                    throw Api.HttpException(-1, msg)
                }
            } catch (http: Api.HttpException) {
                // On a key/certificate error, regenerate the key pair once and retry
                if (keyCertRetried != 0 || !Api.isKeyCertError(http.code, http.message)) {
                    throw http
                }
                // Clearing the stored server key makes the next pass fetch it again through
                // refreshUserMemberKey.
                KeyStoreUtil.generateKeyPair(userKey, true)
                KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                // A second key or certificate error is rethrown, because keyCertRetried is no
                // longer 0.
                keyCertRetried = 1
            }
        }
    }
}
