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

// updateUsername is a suspend call that makes sure the RSA keys exist, sends an encrypted
// username update, decrypts the reply and retries once after regenerating the key pair
// when the server reports a key or certificate error.
object ApiService {

    suspend fun updateUsername(
        context: Context,
        params: Map<String, Any>
    ): String {
        // ── 确保 handlerUrl 正确 ──────────────────────────────────────────
        val handlerUrl = "/mine/update/username"
        Log.d("HTTP_POST_SRV_KEY", "url: $handlerUrl, data: $params")
        val showError = true
        var retried = false
        // The loop ends only by return or throw, and there are at most two passes because the key
        // retry below runs once.
        while (true) {
            // On the retry pass the freshly generated public key is sent, unless step B fetches
            // the server key again.
            var userPubKeyInjected = retried
            // ── 前置 A：确保 RSA 密钥对就绪 ──────────────────────────────────
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                val ok = KeyStoreUtil.generateKeyPair("hck_rsa_user_key")
                if (!ok) Api.failKey("本地私钥未找到或解析失败")
                // 先不 return：本次直接携带 user_pub_key 兜底
                userPubKeyInjected = true
            }

            // ── 前置 B：拉取服务器 PEM 公钥（user/member）────────────────────
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                val ok = Api.refreshUserMemberKey(context)
                if (!ok) Api.failKey("服务器 PEM 公钥未找到或解析失败")
                // Once a server key is fetched, the local public key is not sent, even if step A
                // just generated it.
                userPubKeyInjected = false  // 已拉到服务器公钥，不需要携带本地公钥
            }

            // ── 取密钥（失败立即中断）────────────────────────────────────────
            val osOpensslPublicPemKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            val localUserPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            if (osOpensslPublicPemKey == null || localUserPrivateKey == null) {
                Api.failKey(
                    if (localUserPrivateKey == null) "本地私钥未找到或解析失败"
                    else "服务器 PEM 公钥未找到或解析失败"
                )
            }

            // ── 加密请求体 ────────────────────────────────────────────────────
            val requestParams = mutableMapOf<String, Any?>(
                "url" to handlerUrl,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            // Caller params go in last, so a key such as "time" or "token" in params overrides the
            // default.
            requestParams.putAll(params)
            // ── 需要时携带本地公钥兜底 ──────────────────────────────────────────
            if(userPubKeyInjected){
                val localUserPublicKeyBase64 = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                if(localUserPublicKeyBase64.isNotEmpty()){
                    requestParams["user_pub_key"] = localUserPublicKeyBase64
                }
            }
            try {
                try {
                    val json = Gson().toJson(requestParams)

                    val encryptKeyWithAES = CryptUtil.encryptData(json, osOpensslPublicPemKey)
                    // 获取加密后的设备id
                    val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                    // The body is "v01", then the encrypted device id, then the encrypted payload,
                    // joined with no separator.
                    val finalRequestBody = "v01${encryptDeviceId}${encryptKeyWithAES}"
                    Log.d("HTTP_POST_BODY", encryptDeviceId)
                    Log.d("HTTP_POST_BODY", encryptKeyWithAES)
                    Log.d("HTTP_POST_BODY", finalRequestBody)

                    // ── 发送 ──────────────────────────────────────────────────────────
                    val requestUrl = "https://uapi.service.example" + "/proxy/app/post/private"
                    val result = Api.postText(requestUrl, finalRequestBody)
                    Log.d("ApiRequest", "Response: $result")

                    val type = object : TypeToken<MyResponseBody<String>>() {}.type
                    val parsedData = Gson().fromJson<MyResponseBody<String>>(result, type)

                    val parsedCode = parsedData.code
                    if (parsedCode == 200) {
                        val encryptData = parsedData.data
                            ?: throw Api.HttpException(parsedCode, parsedData.message ?: "")
                        var decryptData = CryptUtil.decryptData(encryptData, localUserPrivateKey)
                        Log.d("decryptData", decryptData)
                        // 兜底解包（仅携带本地公钥时）
                        if (userPubKeyInjected) {
                            // The reply is unwrapped only when the local public key was sent with
                            // the request.
                            decryptData = Api.unwrapMemberPayload(decryptData)
                        }
                        val dataType = object : TypeToken<String>() {}.type
                        // The decrypted text must be a JSON string; any other JSON value makes the
                        // cast fail.
                        return Gson().fromJson<Any?>(decryptData, dataType) as String
                    } else {
                        throw Api.HttpException(parsedCode ?: -1, parsedData.message ?: "")
                    }
                } catch (e: Exception) {
                    // Cancellation is rethrown unchanged so it is not turned into an HttpException
                    // or shown as an alert.
                    if (e is CancellationException) throw e
                    if (e is Api.HttpException) {
                        // 会话失效类错误：清除登录状态并跳转登录
                        when (e.code) {
                            // For these session codes, the login state is cleared and the login
                            // screen opened, then the error is still rethrown.
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            400500 -> {}
                            else -> {
                                // Key or certificate errors show no warning because the outer
                                // catch may retry them.
                                if (showError && !Api.isKeyCertError(e.code, e.message)) {
                                    SystemUtil.showWarn(context, e.message)
                                }
                            }
                        }
                        throw Api.HttpException(e.code, e.message)
                    }
                    if (Api.isCryptoFailure(e)) {
                        // Crypto failures reuse code 400500 and show no alert.
                        throw Api.HttpException(400500, "数据解密失败")
                    }
                    val message = if (isNetworkException(e)) {
                        "网络异常，请稍后重试"
                    } else {
                        e.message ?: "未知错误"
                    }
                    if (showError) {
                        SystemUtil.alert(context, message)
                    }
                    throw Api.HttpException(-1, message)
                }
            } catch (e: Api.HttpException) {
                // 密钥/证书错误时重新生成密钥对并重试一次
                if (retried || !Api.isKeyCertError(e.code, e.message)) throw e
                // Both keys are reset before the single retry; clearing the server key makes step
                // B fetch it again.
                KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                retried = true
            }
        }
    }
}
