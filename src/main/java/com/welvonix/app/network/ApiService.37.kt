package com.welvonix.app.network

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.MyResponseBody
import com.welvonix.app.entity.device.DeviceLogEntity
import com.welvonix.app.router.Router
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.CryptUtil
import com.welvonix.app.utils.DeviceUtil
import com.welvonix.app.utils.KeyStoreUtil
import com.welvonix.app.utils.SystemUtil

import java.util.concurrent.CancellationException

object ApiService {

    suspend fun logIssueList(context: Context, params: Map<String, Any?>): List<DeviceLogEntity> {
        val url = "/log/issue/pager/data"
        val showError = true
        val needUnwrapMember = false
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")
        var retried = false
        // Runs at most twice: a second pass happens only after one key/cert error, and that pass
        // forces a new device certificate.
        while (true) {
            // 本地私钥缺失或已重试时强制重新获取设备证书
            val forceCert = retried || KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null
            if (forceCert || KeyStoreUtil.getSrvPublicKeyFromPublic() == null) {
                if (!Api.ensureDeviceCert(context, forceCert)) {
                    Api.failKey(
                        if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") != null) "服务器 PEM 公钥未找到或解析失败"
                        else "本地私钥未找到或解析失败"
                    )
                }
            }

            // Keys are read again because ensureDeviceCert may have replaced them.
            val srvPublicKeyFromPublic = KeyStoreUtil.getSrvPublicKeyFromPublic()
            val localPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key")
            if (srvPublicKeyFromPublic == null || localPrivateKey == null) {
                Api.failKey(
                    if (localPrivateKey == null) "本地私钥未找到或解析失败"
                    else "服务器 PEM 公钥未找到或解析失败"
                )
            }

            val map = mutableMapOf<String, Any?>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            // Caller params are added last, so a key named url, time or token in params overrides
            // the built-in value.
            map.putAll(params)

            try {
                try {
                    val json = Gson().toJson(map)
                    val encryptData = CryptUtil.encryptData(json, srvPublicKeyFromPublic)
                    val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                    val boundary = "v01"
                    // The body is the prefix, the encrypted device id and the encrypted payload
                    // joined with no separator.
                    val requestBody = boundary + encryptDeviceId + encryptData

                    Log.d("HTTP_POST_BODY", "$encryptDeviceId")
                    Log.d("HTTP_POST_BODY", "$encryptData")
                    Log.d("HTTP_POST_BODY", "$requestBody")

                    val response = Api.postText("https://api.vendor.example/proxy/app/post/public", requestBody)
                    Log.d("ApiRequest", "Response: $response")

                    val body: MyResponseBody<String> =
                        Gson().fromJson(response, object : TypeToken<MyResponseBody<String>>() {}.type)
                    val code = body.code
                    if (code != null && code == 200) {
                        // A 200 response without data is still a failure and carries code 200.
                        val encryptedDataStr = body.data ?: throw Api.HttpException(code, body.message ?: "")

                        var decryptData = CryptUtil.decryptData(encryptedDataStr, localPrivateKey)
                        Log.d("decryptData", "$decryptData")

                        if (needUnwrapMember) {
                            decryptData = Api.unwrapMemberPayload(decryptData)
                        }
                        return Gson().fromJson<Any?>(
                            decryptData,
                            object : TypeToken<List<DeviceLogEntity>>() {}.type
                        ) as List<DeviceLogEntity>
                    }
                    throw Api.HttpException(code ?: -1, body.message ?: "")
                } catch (e: Exception) {
                    // Cancellation must pass through unchanged; otherwise a cancelled coroutine
                    // would be shown as an error and reach the retry check as an HttpException.
                    if (e is CancellationException) {
                        throw e
                    }
                    if (e is Api.HttpException) {
                        when (e.code) {
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            400500 -> {}
                            else -> if (showError && !Api.isKeyCertError(e.code, e.message)) {
                                SystemUtil.showWarn(context, e.message)
                            }
                        }
                        // Rethrown after handling so the outer catch decides on the single
                        // key/cert retry; the session codes above still clear the login state
                        // before this throw.
                        throw Api.HttpException(e.code, e.message)
                    }
                    if (Api.isCryptoFailure(e)) {
                        // Crypto failures become code 400500 and are not shown to the user here.
                        throw Api.HttpException(400500, "数据解密失败")
                    }
                    // Network errors get a fixed message; other errors use their own message, or a
                    // fallback when it is null.
                    val message = if (isNetworkException(e)) "网络异常，请稍后重试" else e.message ?: "未知错误"
                    if (showError) {
                        SystemUtil.alert(context, message)
                    }
                    throw Api.HttpException(-1, message)
                }
            } catch (e: Api.HttpException) {
                // 密钥/证书错误时只重试一次
                if (retried || !Api.isKeyCertError(e.code, e.message)) {
                    throw e
                }
                retried = true
            }
        }
    }

}
