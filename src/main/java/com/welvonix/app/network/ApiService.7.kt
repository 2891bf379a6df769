package com.welvonix.app.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.MyResponseBody
import com.welvonix.app.entity.auth.LoginEntity
import com.welvonix.app.router.Router
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.CryptUtil
import com.welvonix.app.utils.DeviceUtil
import com.welvonix.app.utils.KeyStoreUtil
import com.welvonix.app.utils.SystemUtil
import java.security.PrivateKey
import java.util.concurrent.CancellationException

object ApiService {

    private const val PROXY_BASE_URL = "https://uapi.service.example"
    private const val POST_LOGIN_PROXY_PATH = "/proxy/app/post/login"
    private const val LOGIN_CODE_API_PATH = "/auth/login/code"

    /**
     * 验证码登录请求：加密提交参数，解密返回的 LoginEntity；
     * 遇到密钥/证书错误时重建密钥或证书后重试一次
     */
    suspend fun loginCode(
        context: Context,
        params: Map<String, Any>
    ): LoginEntity {
        val showError = true
        val unwrapMember = false
        var retried = false
        var regenUserKey = false
        var forceCert = false

        Log.d("HTTP_POST_SRV_KEY", "url: $LOGIN_CODE_API_PATH")

        // Exits only by returning a LoginEntity or by throwing; the retry below allows at most two
        // passes.
        while (true) {
            // 1) 本地密钥（缺失或需要重置时重新生成）
            if ((regenUserKey || KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) &&
                !KeyStoreUtil.generateKeyPair("hck_rsa_user_key", regenUserKey)
            ) {
                Api.failKey("本地私钥未找到或解析失败")
            }

            // 2) 设备证书与服务端公钥（缺失或需要刷新时重新获取）
            val deviceKeyMissing = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null
            if (forceCert || deviceKeyMissing || KeyStoreUtil.getSrvPublicKeyFromPublic() == null) {
                if (!Api.ensureDeviceCert(context, forceCert || deviceKeyMissing)) {
                    Api.failKey(
                        if (deviceKeyMissing) "本地私钥未找到或解析失败"
                        else "服务器 PEM 公钥未找到或解析失败"
                    )
                }
            }

            // 3) 服务端公钥 + 本地私钥
            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPublic()
            val userPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            if (srvPublicKey == null || userPrivateKey == null) {
                Api.failKey(
                    if (userPrivateKey == null) "本地私钥未找到或解析失败"
                    else "服务器 PEM 公钥未找到或解析失败"
                )
            }

            // 4) 组装请求体
            val requestData = mutableMapOf<String, Any?>(
                "url" to LOGIN_CODE_API_PATH,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken(),
            )
            // Caller params are added after url, time and token, so matching keys replace them;
            // user_pub_key is set afterwards and cannot be replaced.
            requestData.putAll(params)
            val userPubKey = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
            if (userPubKey.isEmpty()) Api.failKey("本地私钥未找到或解析失败")
            requestData["user_pub_key"] = userPubKey

            try {
                try {
                    // 5) 加密
                    val rawJson = Gson().toJson(requestData)
                    val encrypted = CryptUtil.encryptData(rawJson, srvPublicKey)
                    val encryptedDeviceId = DeviceUtil.getEncryptDeviceId(context)
                    // The body is "v01", the encrypted device id and the encrypted payload joined
                    // with no separator.
                    val encryptedData = "v01$encryptedDeviceId$encrypted"

                    Log.d("HTTP_POST_BODY", encryptedDeviceId)
                    Log.d("HTTP_POST_BODY", encrypted)
                    Log.d("HTTP_POST_BODY", encryptedData)

                    // 6) 发送
                    val responseBody = Api.postText(
                        "$PROXY_BASE_URL$POST_LOGIN_PROXY_PATH",
                        encryptedData,
                    )

                    // 7) 解析返回
                    return parseLoginReply(
                        reply = responseBody,
                        privateKey = userPrivateKey,
                        unwrapMember = unwrapMember,
                    )
                } catch (e: Exception) {
                    // Rethrows coroutine cancellation unchanged so it is not turned into an error
                    // alert or an HttpException.
                    if (e is CancellationException) throw e

                    if (e is Api.HttpException) {
                        when (e.code) {
                            // These codes clear the stored token and username and open the login
                            // screen before the error is rethrown.
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            400500 -> {}
                            else -> {
                                // Key/cert errors get no warning because the outer catch may retry
                                // them.
                                if (showError && !Api.isKeyCertError(e.code, e.message)) {
                                    SystemUtil.showWarn(context, e.message)
                                }
                            }
                        }
                        // Rethrows after the side effects above so the outer catch can still
                        // decide whether to retry.
                        throw Api.HttpException(e.code, e.message)
                    }

                    if (Api.isCryptoFailure(e)) {
                        // This message is matched exactly by the outer catch, so changing the text
                        // changes which key gets rebuilt.
                        throw Api.HttpException(400500, "数据解密失败")
                    }

                    val msg = if (isNetworkException(e)) "网络异常，请稍后重试"
                    else e.message ?: "未知错误"

                    if (showError) {
                        SystemUtil.alert(context, msg)
                    }
                    throw Api.HttpException(-1, msg)
                }
            } catch (e: Api.HttpException) {
                // 只对密钥/证书错误重试一次
                if (retried || !Api.isKeyCertError(e.code, e.message)) {
                    throw e
                }

                // A decryption failure regenerates the user key pair on the next pass; any other
                // key/cert error refetches the device certificate instead.
                if (e.message == "数据解密失败") {
                    regenUserKey = true
                } else {
                    forceCert = true
                }

                // A second key/cert error on the next pass is rethrown instead of looping again.
                retried = true
            }
        }
    }

    private fun parseLoginReply(
        reply: String,
        privateKey: PrivateKey,
        unwrapMember: Boolean,
    ): LoginEntity {
        Log.d("ApiRequest", "Response: $reply")

        val type = object : TypeToken<MyResponseBody<String>>() {}.type
        val base: MyResponseBody<String> = Gson().fromJson(reply, type)
        val code = base.code
        // Only code 200 is decrypted; 200 without data still throws with code 200.
        if (code != null && code == 200) {
            val data = base.data ?: throw Api.HttpException(code, base.message.orEmpty())

            val decryptData = CryptUtil.decryptData(data, privateKey)

            val json = if (unwrapMember) Api.unwrapMemberPayload(decryptData) else decryptData
            return Gson().fromJson<LoginEntity?>(json, object : TypeToken<LoginEntity>() {}.type) as LoginEntity
        }
        // A missing code becomes -1, the same code used for non-HTTP failures.
        throw Api.HttpException(code ?: -1, base.message.orEmpty())
    }
}
