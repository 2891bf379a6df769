package com.welvonix.app.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.MyResponseBody
import com.welvonix.app.entity.auth.CodeVerifyEntity
import com.welvonix.app.router.Router
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.CryptUtil
import com.welvonix.app.utils.DeviceUtil
import com.welvonix.app.utils.KeyStoreUtil
import com.welvonix.app.utils.SystemUtil
import java.util.concurrent.CancellationException

object ApiService {

    /**
     * 验证码校验接口：用服务器公钥加密请求、用本地私钥解密响应；
     * 遇到密钥证书错误时强制刷新设备证书后重试一次。
     */
    @Throws(Api.HttpException::class)
    suspend fun codeVerify(context: Context, params: Map<String, Any>): CodeVerifyEntity {
        val path = "/auth/code/verify"
        Log.d("HTTP_POST_SRV_KEY", "url: $path, data: $params")
        var triedRecover = false
        val showToast = true
        // Runs at most twice: the first failure that isKeyCertError accepts sets triedRecover and
        // loops once more with a forced certificate refresh. Every pass ends in return or throw.
        while (true) {
            // A missing local private key forces a refresh even on the first pass.
            val forceRefresh = triedRecover || KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null
            if (forceRefresh || KeyStoreUtil.getSrvPublicKeyFromPublic() == null) {
                if (!Api.ensureDeviceCert(context, forceRefresh)) {
                    val reason = if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") != null) {
                        "服务器 PEM 公钥未找到或解析失败"
                    } else {
                        "本地私钥未找到或解析失败"
                    }
                    Api.failKey(reason)
                }
            }
            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPublic()
            val localPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key")
            if (srvPublicKey == null || localPrivateKey == null) {
                Api.failKey(
                    if (localPrivateKey == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败"
                )
            }
            val mapParam =
                mutableMapOf<String, Any?>(
                    "url" to path,
                    "time" to System.currentTimeMillis(),
                    "token" to CommonUtil.getToken(),
                )
            // Caller params go in last, so they override url, time and token if the keys collide.
            mapParam.putAll(params)
            val apiErr: Api.HttpException = try {
                val postJson = Gson().toJson(mapParam)
                val postData = CryptUtil.encryptData(postJson, srvPublicKey)
                val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                // The body is "v01", then the encrypted device id, then the encrypted payload, in
                // that order.
                val body = "v01" + encryptDeviceId + postData
                Log.d("HTTP_POST_BODY", encryptDeviceId)
                Log.d("HTTP_POST_BODY", postData)
                Log.d("HTTP_POST_BODY", body)
                val url = "https://api.example" + "/proxy/app/post/public"
                val resp = Api.postText(url, body)
                Log.d("ApiRequest", "Response: $resp")
                val myResp = Gson().fromJson<MyResponseBody>(resp, object : TypeToken<MyResponseBody>() {}.type)
                val rc = myResp.code
                if (rc == 200) {
                    val data = myResp.data as String?
                    if (data != null) {
                        val decryptData = CryptUtil.decryptData(data, localPrivateKey)
                        return Gson().fromJson<Any>(decryptData, object : TypeToken<CodeVerifyEntity>() {}.type) as CodeVerifyEntity
                    }
                    throw Api.HttpException(rc, myResp.message ?: "")
                }
                // A null response code becomes -1.
                throw Api.HttpException((rc ?: -1), myResp.message ?: "")
            } catch (t: Exception) {
                // Cancellation is rethrown unchanged so coroutine cancellation is not turned into
                // an HttpException or a toast.
                if (t is CancellationException) throw t
                when (t) {
                    is Api.HttpException -> {
                        when (t.code) {
                            // These codes clear the token and username and open login instead of
                            // showing a message. 400500 shows nothing.
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            400500 -> {}
                            else -> if (showToast && !Api.isKeyCertError(t.code, t.message)) {
                                SystemUtil.showWarn(context, t.message)
                            }
                        }
                        Api.HttpException(t.code, t.message)
                    }
                    else -> {
                        if (Api.isCryptoFailure(t)) {
                            Api.HttpException(400500, "数据解密失败")
                        } else {
                            val errMsg = if (isNetworkException(t)) "网络异常，请稍后重试" else (t.message ?: "未知错误")
                            if (showToast) {
                                SystemUtil.alert(context, errMsg)
                            }
                            Api.HttpException(-1, errMsg)
                        }
                    }
                }
            }
            // Only the first key or certificate error earns a retry. Any other error, or a second
            // failure, is thrown to the caller.
            if (triedRecover || !Api.isKeyCertError(apiErr.code, apiErr.message)) {
                throw apiErr
            }
            triedRecover = true
        }
    }

}
