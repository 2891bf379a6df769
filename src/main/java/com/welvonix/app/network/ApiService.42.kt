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

object ApiService {

    // 上报 /log/dev/open 日志
    suspend fun logDevOpen(context: Context, params: Map<String, Any?>): String {
        var retried = false
        // 是否需要把用户公钥回传给服务器
        var needSyncUserPem = false
        val showErrorAlert = false
        Log.d("HTTP_POST_SRV_KEY", "url: /log/dev/open, data: $params")

        while (true) {
            // 1) 确保本地存在“用户私钥”
            val userPrivateExists = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") != null
            if (!userPrivateExists) {
                val ok = KeyStoreUtil.generateKeyPair("hck_rsa_user_key")
                if (!ok) Api.failKey("本地私钥未找到或解析失败")
                needSyncUserPem = true
            }
            // 2) 确保本地存在“服务器PEM公钥”（用于加密发给服务器的数据）
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                val refreshed = Api.refreshUserMemberKey(context)
                if (!refreshed) Api.failKey("服务器 PEM 公钥未找到或解析失败")
                // 刷新成功后不再回传用户公钥
                needSyncUserPem = false
            }
            // Both keys are read again because either may have just been generated or refreshed
            // above.
            val srvPublic = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            val userPrivate = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            if (srvPublic == null || userPrivate == null) {
                Api.failKey(if (userPrivate == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败")
            }

            val baseUrl = "https://api.example"

            // 3) 组装业务参数（url/时间戳/token + 业务字段）
            val payload: MutableMap<String, Any?> = mutableMapOf(
                "url" to "/log/dev/open",
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            // Added after url, time and token, so a caller key with the same name replaces those
            // values.
            payload.putAll(params)
            // 把用户公钥一并发送
            if (needSyncUserPem) {
                val userPubBase64 = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                if (userPubBase64.isNotEmpty()) {
                    payload["user_pub_key"] = userPubBase64
                }
            }
            try {
                val payloadJson = Gson().toJson(payload)

                // 4) 用服务器公钥加密业务明文 -> 密文 e
                val encrypted = CryptUtil.encryptData(payloadJson, srvPublic)
                // 5) 加密设备公开编号
                val pubEncryptId = DeviceUtil.getEncryptDeviceId(context)
                // 6) poststr 拼接: v01 + pub_encrypt_id + e
                val poststr = "v01" + pubEncryptId + encrypted
                Log.d("HTTP_POST_BODY", pubEncryptId)
                Log.d("HTTP_POST_BODY", encrypted)
                Log.d("HTTP_POST_BODY", poststr)

                // 7) 发送到 /proxy/app/post/private
                val apiUrl = baseUrl + "/proxy/app/post/private"
                val raw = Api.postText(apiUrl, poststr)
                Log.d("ApiRequest", "Response: $raw")

                // 8) 服务器返回（MyResponseBody）。若 code==200，data 是密文
                val env = Gson().fromJson<MyResponseBody>(raw, object : TypeToken<MyResponseBody>() {}.type)
                val code = env.code
                if (code != null && code == 200) {
                    // A 200 reply without data is still raised as an error, carrying code 200.
                    val encB64 = env.data as String? ?: throw Api.HttpException(code, env.message ?: "")
                    // 9) 用“用户私钥”解密
                    var plain = CryptUtil.decryptData(encB64, userPrivate)
                    Log.d("decryptData", plain)
                    // When the user public key was sent, the decrypted reply is wrapped and must
                    // be unwrapped before parsing.
                    if (needSyncUserPem) {
                        plain = Api.unwrapMemberPayload(plain)
                    }
                    // The decrypted text is itself a JSON string, so it is parsed as a String
                    // rather than returned raw.
                    return Gson().fromJson<String>(plain, object : TypeToken<String>() {}.type) as String
                } else {
                    throw Api.HttpException(code ?: -1, env.message ?: "")
                }

            } catch (e: Exception) {
                // Rethrown untouched so coroutine cancellation is never turned into an
                // HttpException or retried.
                if (e is CancellationException) throw e
                val http = when {
                    e is Api.HttpException -> {
                        when (e.code) {
                            // 清除 token 与用户名并跳转到登录页
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            // 数据解密失败：不提示
                            400500 -> {

                            }
                            else -> {
                                if (showErrorAlert && !Api.isKeyCertError(e.code, e.message)) {
                                    SystemUtil.showWarn(context, e.message)
                                }
                            }
                        }
                        // Every branch yields an HttpException so the retry check below sees one
                        // code and message. Login redirects and silent codes are still thrown
                        // afterwards.
                        Api.HttpException(e.code, e.message)
                    }
                    // Local crypto failures reuse code 400500, the same code the server uses for
                    // decryption failure.
                    Api.isCryptoFailure(e) -> {
                        Api.HttpException(400500, "数据解密失败")
                    }
                    else -> {
                        val msg = if (isNetworkException(e)) "网络异常，请稍后重试" else (e.message ?: "未知错误")
                        if (showErrorAlert) SystemUtil.alert(context, msg)
                        Api.HttpException(-1, msg)
                    }
                }

                // At most one retry: a key or certificate error triggers a fresh user key pair and
                // drops the cached server key, and the flag makes the new public key go out on the
                // next pass. A second such error is thrown.
                if (!retried && Api.isKeyCertError(http.code, http.message)) {
                    // 重新生成“用户密钥对”，清除本地缓存的服务器PEM，然后重试一次
                    KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                    KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                    retried = true
                    needSyncUserPem = true
                    continue
                }
                throw http
            }
        }
    }

}
