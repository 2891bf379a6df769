package com.welvonix.app.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.MyResponseBody
import com.welvonix.app.entity.home.PageEntity
import com.welvonix.app.network.Api.HttpException
import com.welvonix.app.router.Router
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.CryptUtil
import com.welvonix.app.utils.DeviceUtil
import com.welvonix.app.utils.KeyStoreUtil
import com.welvonix.app.utils.SystemUtil
import java.util.concurrent.CancellationException

object ApiService {

    suspend fun pageInfo(context: Context, params: Map<String, Any?>?): PageEntity {
        val url = "/opt/dec/page/info"
        val showFailureAlert = true
        val unwrapMember = false
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")

        // A key or certificate error is retried once with a forced certificate refresh
        var attemptPublicKeyRepair = false
        // Runs at most twice: the second pass forces a certificate refresh, and any failure on
        // that pass is rethrown.
        while (true) {
            val localKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key")
            // A missing local private key also forces a refresh, not only a retry.
            val needRefreshServerPublicKey = attemptPublicKeyRepair || localKey == null
            val serverKeyReady = if (needRefreshServerPublicKey) {
                Api.ensureDeviceCert(context, true)
            } else {
                // Short-circuits: the certificate is fetched only when no server public key is
                // held yet.
                KeyStoreUtil.srvPublicKeyFromPublic != null || Api.ensureDeviceCert(context, false)
            }

            if (!serverKeyReady) {
                Api.failKey(
                    if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") != null) {
                        "服务器 PEM 公钥未找到或解析失败"
                    } else {
                        "本地私钥未找到或解析失败"
                    }
                )
            }

            val srvKey = KeyStoreUtil.srvPublicKeyFromPublic
            val privKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key")

            if (srvKey == null || privKey == null) {
                Api.failKey(
                    if (privKey == null) {
                        "本地私钥未找到或解析失败"
                    } else {
                        "服务器 PEM 公钥未找到或解析失败"
                    }
                )
            }

            val mutableData = mutableMapOf<String, Any?>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            if (params != null) {
                // Added after the defaults, so caller params with the same names replace url, time
                // or token.
                mutableData.putAll(params)
            }

            try {
                try {
                    val dataJson = Gson().toJson(mutableData)
                    val bodyEnc = CryptUtil.encryptData(dataJson, srvKey!!)
                    val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                    // Body is the "v01" marker, then the encrypted device id, then the encrypted
                    // payload, concatenated with no separator.
                    val postBody = "v01$encryptDeviceId$bodyEnc"

                    Log.d("HTTP_POST_BODY", encryptDeviceId)
                    Log.d("HTTP_POST_BODY", bodyEnc)
                    Log.d("HTTP_POST_BODY", postBody)

                    val responseString = Api.postText("https://uapi.example/proxy/app/post/public", postBody) as String

                    Log.d("ApiRequest", "Response: $responseString")

                    val myResponseBody =
                        Gson().fromJson<MyResponseBody>(responseString, object : TypeToken<MyResponseBody>() {}.type)
                    val code = myResponseBody.code
                    if (code != null && code == 200) {
                        val encData = myResponseBody.data as String?
                        if (encData == null) {
                            throw HttpException(code, myResponseBody.message ?: "")
                        }
                        var decData = CryptUtil.decryptData(encData, privKey!!)
                        Log.d("decryptData", decData)
                        if (unwrapMember) {
                            decData = Api.unwrapMemberPayload(decData)
                        }
                        return Gson().fromJson<Any?>(decData, object : TypeToken<PageEntity>() {}.type) as PageEntity
                    } else {
                        throw HttpException(code ?: -1, myResponseBody.message ?: "")
                    }
                } catch (e: Exception) {
                    // Coroutine cancellation must propagate untouched, never become an alert or an
                    // HttpException.
                    if (e is CancellationException) {
                        throw e
                    }
                    if (e is HttpException) {
                        when (e.code) {
                            // These codes end the session: token and username are cleared and the
                            // user is sent to login, with no alert.
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            // 400500 is handled silently; the same code is used below for
                            // decryption failures.
                            400500 -> {
                            }
                            else -> {
                                // Key or certificate errors get no warning here, since the outer
                                // catch may retry them.
                                if (showFailureAlert && !Api.isKeyCertError(e.code, e.message)) {
                                    SystemUtil.showWarn(context, e.message)
                                }
                            }
                        }
                        // Rethrown so the outer catch can decide whether to retry.
                        throw HttpException(e.code, e.message)
                    }
                    if (Api.isCryptoFailure(e)) {
                        throw HttpException(400500, "数据解密失败")
                    }
                    val displayMessage = if (isNetworkException(e)) {
                        "网络异常，请稍后重试"
                    } else {
                        e.message ?: "未知错误"
                    }
                    if (showFailureAlert) {
                        SystemUtil.alert(context, displayMessage)
                    }
                    throw HttpException(-1, displayMessage)
                }
            } catch (e: HttpException) {
                // Only key or certificate errors are retried, and only once.
                if (attemptPublicKeyRepair || !Api.isKeyCertError(e.code, e.message)) {
                    throw e
                }
                attemptPublicKeyRepair = true
            }
        }
    }
}
