package com.welvonix.app.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.MyResponseBody
import com.welvonix.app.entity.device.DeviceLogEntity
import com.welvonix.app.network.Api.HttpException
import com.welvonix.app.router.Router
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.CryptUtil
import com.welvonix.app.utils.DeviceUtil
import com.welvonix.app.utils.KeyStoreUtil
import com.welvonix.app.utils.SystemUtil
import java.util.concurrent.CancellationException

object ApiService {

    /**
     * 上报问题信息
     */
    suspend fun logIssueInfo(context: Context, params: Map<String, Any>, showErrorToast: Boolean): DeviceLogEntity {
        val url = "/log/iot/issue/info"
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")

        var retriedAfterKeyRefresh = false
        while (true) {
            val forceRefresh = retriedAfterKeyRefresh || KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null
            if (forceRefresh || KeyStoreUtil.getSrvPublicKeyFromPublic() == null) {
                val certReady = Api.ensureDeviceCert(context, forceRefresh)
                if (!certReady) {
                    Api.failKey(
                        when {
                            KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null -> "本地私钥未找到或解析失败"
                            else -> "服务器 PEM 公钥未找到或解析失败"
                        }
                    )
                }
            }

            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPublic()
            val localPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key")
            if (srvPublicKey == null || localPrivateKey == null) {
                Api.failKey(
                    when {
                        localPrivateKey == null -> "本地私钥未找到或解析失败"
                        else -> "服务器 PEM 公钥未找到或解析失败"
                    }
                )
            }

            val headerParams: MutableMap<String, Any?> = mutableMapOf(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            headerParams.putAll(params)

            try {
                try {
                    val jsonData = Gson().toJson(headerParams)
                    val encryptedData =  CryptUtil.encryptData(jsonData, srvPublicKey)
                    val checkHeader = DeviceUtil.getEncryptDeviceId(context)
                    val body = "v01${checkHeader}${encryptedData}"
                    Log.d("HTTP_POST_BODY", checkHeader)
                    Log.d("HTTP_POST_BODY",encryptedData)
                    Log.d("HTTP_POST_BODY",body)

                    val requestUrl = "https://api.service.example" + "/proxy/app/post/public"
                    val result = Api.postText(requestUrl, body)

                    Log.d("ApiRequest", "Response: $result")

                    val responseAdapter = object : TypeToken<MyResponseBody<String>>() {}.type
                    val responseMap = Gson().fromJson<MyResponseBody<String>>(result, responseAdapter)
                    if (responseMap.code == 200) {
                        val dataStr = responseMap.data ?: throw HttpException(
                            responseMap.code ?: -1, responseMap.message ?: ""
                        )

                        val decryptedData = CryptUtil.decryptData(dataStr, localPrivateKey)
                        Log.d("decryptData", decryptedData)
                        val resultType = object : TypeToken<DeviceLogEntity>() {}.type
                        return Gson().fromJson<Any>(decryptedData, resultType) as DeviceLogEntity
                    } else {
                        throw HttpException(responseMap.code ?: -1, responseMap.message ?: "")
                    }
                } catch (e: HttpException) {
                    when (e.code) {
                        400103, 400503, 502000, 502006, 502012 -> {
                            // Token 失效，清除数据并跳转登录页
                            CommonUtil.clearToken()
                            CommonUtil.clearUsername()
                            Router.getInstance().navigateToLogin(context)
                        }
                        400500 -> {
                            // 数据解密失败
                        }
                        else -> {
                            if (showErrorToast && !Api.isKeyCertError(e.code, e.message)) {
                                SystemUtil.showWarn(context, e.message)
                            }
                        }
                    }
                    throw HttpException(e.code, e.message)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (Api.isCryptoFailure(e)) {
                        throw HttpException(400500, "数据解密失败")
                    }
                    // 其他异常
                    val errorMessage = if (isNetworkException(e)) "网络异常，请稍后重试" else (e.message ?: "未知错误")
                    if (showErrorToast) {
                        SystemUtil.alert(context, errorMessage)
                    }
                    throw HttpException(-1, errorMessage)
                }
            } catch (e: HttpException) {
                // 密钥证书错误时强制刷新证书后重试一次
                if (retriedAfterKeyRefresh || !Api.isKeyCertError(e.code, e.message)) {
                    throw e
                }
                retriedAfterKeyRefresh = true
            }
        }
    }

}
