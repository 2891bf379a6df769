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
import java.security.PrivateKey
import java.security.PublicKey
import java.util.concurrent.CancellationException

// ======================== ApiService ========================
object ApiService {

    suspend fun devRename(context: Context, params: Map<String, Any>): String {
        val url = "/dev/device/rename"
        Log.d("HTTP_POST_SRV_KEY", "url: /dev/device/rename, data: $params")
        val showAlert = true
        var retried = false
        while (true) {
            // A newly generated local key pair sends its public key along with the request
            var withUserKey = retried
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                if (!KeyStoreUtil.generateKeyPair("hck_rsa_user_key")) Api.failKey("本地私钥未找到或解析失败")
                withUserKey = true
            }
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                if (!Api.refreshUserMemberKey(context)) Api.failKey("服务器 PEM 公钥未找到或解析失败")
                // A refreshed server key clears the flag, even if a local pair was generated just
                // above.
                withUserKey = false
            }
            val srvPublicKey: PublicKey? = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            val localPrivateKey: PrivateKey? = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            if (srvPublicKey == null || localPrivateKey == null) Api.failKey(if (localPrivateKey == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败")
            val appData = mutableMapOf<String, Any?>("url" to url, "time" to System.currentTimeMillis(), "token" to CommonUtil.getToken())
            // Caller params are added last, so a key named url, time or token replaces the
            // built-in value.
            appData.putAll(params)
            if (withUserKey) {
                val userPubKey = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                if (userPubKey.isNotEmpty()) appData["user_pub_key"] = userPubKey
            }
            try {
                val json = Gson().toJson(appData)
                val encryptData = CryptUtil.encryptData(json, srvPublicKey)
                val deviceId = DeviceUtil.getEncryptDeviceId(context)
                // The body is "v01", the device id and the ciphertext joined with no separator.
                val signedPayload = "v01" + deviceId + encryptData
                Log.d("HTTP_POST_BODY", deviceId)
                Log.d("HTTP_POST_BODY", encryptData)
                Log.d("HTTP_POST_BODY", signedPayload)
                val response = Api.postText("https://uapi.vendor.example" + "/proxy/app/post/private", signedPayload)
                Log.d("ApiRequest", "Response: $response")
                val httpType = object : TypeToken<MyResponseBody<String>>() {}.type
                val resp: MyResponseBody<String> = Gson().fromJson(response, httpType)
                val code = resp.code
                if (code != null && code == 200) {
                    val raw = resp.data ?: throw Api.HttpException(code, resp.message ?: "")
                    var decrypted = CryptUtil.decryptData(raw, localPrivateKey)
                    Log.d("decryptData", decrypted)
                    // The member wrapper is removed only when the user public key was sent with
                    // this request.
                    if (withUserKey) decrypted = Api.unwrapMemberPayload(decrypted)
                    return Gson().fromJson<Any?>(decrypted, object : TypeToken<String>() {}.type) as String
                }
                throw Api.HttpException(code ?: -1, resp.message ?: "")
            } catch (e: Exception) {
                try {
                    // Cancellation is rethrown untouched, so a cancelled coroutine shows no alert
                    // and is never retried.
                    if (e is CancellationException) throw e
                    if (e is Api.HttpException) {
                        when (e.code) {
                            // The login is no longer valid
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            400500 -> {}
                            else -> if (showAlert && !Api.isKeyCertError(e.code, e.message)) SystemUtil.showWarn(context, e.message)
                        }
                        // Rethrown so the handler below decides whether to retry.
                        throw Api.HttpException(e.code, e.message)
                    }
                    // A crypto failure becomes code 400500 and shows no alert.
                    if (Api.isCryptoFailure(e)) throw Api.HttpException(400500, "数据解密失败")
                    val message = if (e.isNetworkException()) "网络异常，请稍后重试" else e.message ?: "未知错误"
                    if (showAlert) SystemUtil.alert(context, message)
                    throw Api.HttpException(-1, message)
                } catch (he: Api.HttpException) {
                    // A key or certificate error is retried once with fresh keys
                    if (retried || !Api.isKeyCertError(he.code, he.message)) throw he
                    // The forced regeneration plus the cleared server key make the next pass fetch
                    // a server key again.
                    KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                    KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                    // The loop runs at most twice, since a second failure rethrows.
                    retried = true
                }
            }
        }
    }

}
