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
    // region 家庭管理
    // Builds an encrypted POST body, sends it, decrypts the reply, and retries once after
    // regenerating the local key pair when the server reports a key certificate error.
    suspend fun familyDelete(context: Context, params: Map<String, Any?>): String {
        val url = "/mine/family/delete"
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")
        var autoRetryKeyCert = true
        while (true) {
            // The local public key is sent along once the local key pair has been (re)generated
            var userKeyFlag = !autoRetryKeyCert
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                if (!KeyStoreUtil.generateKeyPair("hck_rsa_user_key")) {
                    Api.failKey("本地私钥未找到或解析失败")
                }
                userKeyFlag = true
            }
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                if (!Api.refreshUserMemberKey(context)) {
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                // Fetching a fresh server key clears the flag, so this pass neither sends the
                // local public key nor unwraps the reply.
                userKeyFlag = false
            }
            val pubKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            val privKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            if (pubKey == null || privKey == null) {
                Api.failKey(if (privKey == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败")
            }
            val body = mutableMapOf<String, Any?>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            ).apply { putAll(params) }
            if (userKeyFlag) {
                val localUserPKB64 = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                if (localUserPKB64.isNotEmpty()) body["user_pub_key"] = localUserPKB64
            }
            val ex: HttpException = try {
                val json = Gson().toJson(body)
                val encrypted = CryptUtil.encryptData(json, pubKey)
                val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                // The version tag, encrypted device id and ciphertext are joined with no
                // separator.
                val payload = "v01${encryptDeviceId}${encrypted}"
                Log.d("HTTP_POST_BODY", encryptDeviceId)
                Log.d("HTTP_POST_BODY", encrypted)
                Log.d("HTTP_POST_BODY", payload)
                val apiUrl = "https://api.app.example" + "/proxy/app/post/private"
                val raw = Api.postText(apiUrl, payload)
                Log.d("ApiRequest", "Response: $raw")
                val response = Gson().fromJson<MyResponseBody<String>>(
                    raw,
                    object : TypeToken<MyResponseBody<String>>() {}.type
                )
                // A missing code becomes -1 and takes the warning path.
                val code = response.code ?: -1
                if (code == 200) {
                    val data = response.data ?: throw HttpException(code, response.message ?: "")
                    val decrypted0 = CryptUtil.decryptData(data, privKey)
                    Log.d("decryptData", decrypted0)
                    // The member payload is unwrapped only on passes that sent the local public
                    // key.
                    val decrypted = if (userKeyFlag) Api.unwrapMemberPayload(decrypted0) else decrypted0
                    // The decrypted data is itself a JSON string literal, so it is parsed once
                    // more to get the plain text.
                    return Gson().fromJson<Any?>(decrypted, object : TypeToken<String>() {}.type) as String
                }
                throw HttpException(code, response.message ?: "")
            } catch (e: Exception) {
                // Coroutine cancellation is rethrown untouched, so it is never shown as an alert
                // or turned into an HttpException.
                if (e is CancellationException) throw e
                when (e) {
                    is HttpException -> {
                        when (e.code) {
                            // These codes end the session: token and username are cleared and
                            // login is opened, with no warning shown.
                            400103,
                            400503,
                            502000,
                            502006,
                            502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            // Shows nothing; decryption failures are mapped to this same code, so
                            // they stay silent too.
                            400500 -> { }
                            else -> if (!Api.isKeyCertError(e.code, e.message)) SystemUtil.showWarn(context, e.message)
                        }
                        HttpException(e.code, e.message)
                    }
                    else -> {
                        if (Api.isCryptoFailure(e)) {
                            HttpException(400500, "数据解密失败")
                        } else {
                            val msg = if (e.isNetworkException()) "网络异常，请稍后重试" else (e.message ?: "未知错误")
                            SystemUtil.alert(context, msg)
                            HttpException(-1, msg)
                        }
                    }
                }
            }
            // Retries at most once: the flag is cleared before continuing, so a second key
            // certificate error is thrown to the caller.
            if (autoRetryKeyCert && Api.isKeyCertError(ex.code, ex.message)) {
                KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                autoRetryKeyCert = false
                continue
            }
            throw ex
        }
    }
    // endregion
}
