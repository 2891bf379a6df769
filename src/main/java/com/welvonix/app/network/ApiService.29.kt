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
    suspend fun wineInfo(context: Context, params: Map<String, Any>): WineEntity {
        val path = "/dev/wine/info"
        Log.d("HTTP_POST_SRV_KEY", "url: $path, data: $params")
        var retriedWithFreshKey = false
        // Runs at most twice: a second failure is always rethrown because retriedWithFreshKey is
        // already true by then.
        while (true) {
            // 私钥缺失或密钥已重新生成时，随请求上报本地公钥
            var withUserPubKey = retriedWithFreshKey
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                if (!KeyStoreUtil.generateKeyPair("hck_rsa_user_key")) {
                    Api.failKey("本地私钥未找到或解析失败")
                }
                withUserPubKey = true
            }
            // 服务器公钥缺失时先刷新
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                if (!Api.refreshUserMemberKey(context)) {
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                // A refreshed server key turns off sending the local public key, even on the retry
                // pass.
                withUserPubKey = false
            }
            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            // Both keys are read again because the steps above may have generated or refreshed
            // them.
            val localPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            if (srvPublicKey == null || localPrivateKey == null) {
                Api.failKey(
                    if (localPrivateKey == null) "本地私钥未找到或解析失败"
                    else "服务器 PEM 公钥未找到或解析失败"
                )
            }
            val payload = mutableMapOf<String, Any?>(
                "url" to path,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            // Caller params go in last, so a key named url, time or token replaces the built-in
            // value.
            payload.putAll(params)
            if (withUserPubKey) {
                val localPublicKeyBase64 = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                if (localPublicKeyBase64.isNotEmpty()) {
                    payload["user_pub_key"] = localPublicKeyBase64
                }
            }

            val failure: Api.HttpException = try {
                val json = Gson().toJson(payload)
                val encrypted = CryptUtil.encryptData(json, srvPublicKey)
                val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                // 请求体：版本号 + 加密设备 ID + 加密数据
                val body = "v01" + encryptDeviceId + encrypted
                Log.d("HTTP_POST_BODY", encryptDeviceId)
                Log.d("HTTP_POST_BODY", encrypted)
                Log.d("HTTP_POST_BODY", body)
                val requestUrl = "https://uapi.example" + "/proxy/app/post/private"
                val response = Api.postText(requestUrl, body)
                Log.d("ApiRequest", "Response: $response")

                // 使用 MyResponseBody 解析，适用于直接的 JSON 对象
                val responseBodyType = object : TypeToken<MyResponseBody>() {}.type
                val responseBody = Gson().fromJson<MyResponseBody>(response, responseBodyType)
                val code = responseBody.code
                // A missing or non-200 code becomes an HttpException, which the catch below maps
                // to the failure value.
                if (code == null || code != 200) {
                    throw Api.HttpException(code ?: -1, responseBody.message ?: "")
                }
                val data = responseBody.data as String?
                    ?: throw Api.HttpException(code, responseBody.message ?: "")

                val str = CryptUtil.decryptData(data, localPrivateKey)
                Log.d("decryptData", str)

                // The reply is unwrapped only when the local public key was sent with the request.
                val strFinal = if (withUserPubKey) Api.unwrapMemberPayload(str) else str

                val entityType = object : TypeToken<WineEntity>() {}.type
                return Gson().fromJson<WineEntity?>(strFinal, entityType) as WineEntity
            } catch (e: Exception) {
                // 所有异常的兜底处理
                if (e is CancellationException) {
                    // Rethrown first so that cancelling the coroutine never shows an alert or
                    // triggers the retry.
                    throw e
                }
                if (e is Api.HttpException) {
                    when (e.code) {
                        400103, 400503, 502000, 502006, 502012 -> {
                            // 身份验证失败：清除登录信息并跳转登录
                            CommonUtil.clearToken()
                            CommonUtil.clearUsername()
                            Router.getInstance().navigateToLogin(context)
                        }
                        400500 -> {
                            // 不提示
                        }
                        else -> {
                            // 云密钥失效时，这是可恢复的密钥错误，不能把底层异常直接弹给用户
                            if (!Api.isKeyCertError(e.code, e.message)) {
                                SystemUtil.showWarn(context, e.message)
                            }
                        }
                    }
                    // This is the value of the try. Success leaves the loop through the return
                    // above.
                    Api.HttpException(e.code, e.message)
                } else if (Api.isCryptoFailure(e)) {
                    // Decryption failures get code 400500 and show no warning here.
                    Api.HttpException(400500, "数据解密失败")
                } else {
                    val errorMessage = if (e.isNetworkException()) {
                        "网络异常，请稍后重试"
                    } else {
                        e.message ?: "未知错误"
                    }

                    // 统一弹窗兜底
                    SystemUtil.alert(context, errorMessage)

                    // 统一重新抛出
                    Api.HttpException(-1, errorMessage)
                }
            }

            // 密钥证书错误时重新生成密钥对并重试一次
            if (retriedWithFreshKey || !Api.isKeyCertError(failure.code, failure.message)) {
                throw failure
            }
            // Forces a new local key pair and drops the stored server key before the one retry.
            KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
            KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
            retriedWithFreshKey = true
        }
    }
}
