package com.welvonix.app.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.MyResponseBody
import com.welvonix.app.entity.device.DeviceArgsEntity
import com.welvonix.app.router.Router
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.CryptUtil
import com.welvonix.app.utils.DeviceUtil
import com.welvonix.app.utils.KeyStoreUtil
import com.welvonix.app.utils.SystemUtil
import java.util.concurrent.CancellationException

object ApiService {
    /**
     * 设备参数信息：/dev/args/info
     * 确保设备证书与密钥可用后加密提交请求并解密返回，密钥/证书错误时重试一次
     */
    suspend fun devArgsInfo(context: Context, data: Map<String, Any>): DeviceArgsEntity {
        val url = "/dev/args/info"
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $data")

        // 约束：失败最多重试 1 次，并且只在密钥/证书相关错误时重试，其他错误直接抛出
        var retryCount = 0
        while (true) {
            // 必要时获取设备证书，重试或本地私钥缺失时强制重新获取
            val forceFetch = retryCount > 0 ||
                KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null

            if (forceFetch || KeyStoreUtil.getSrvPublicKeyFromPublic() == null) {
                val ok = Api.ensureDeviceCert(context, forceFetch)
                if (!ok) {
                    val r = if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败"
                    Api.failKey(r)
                }
            }

            // Both keys are read again after ensureDeviceCert because it can report success
            // without leaving both usable.
            val srvPub = KeyStoreUtil.getSrvPublicKeyFromPublic()
            val localPriv = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key")
            if (srvPub == null || localPriv == null) {
                Api.failKey(if (localPriv == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败")
            }

            // 请求数据构建
            val requestData = mutableMapOf<String, Any>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            ).apply { putAll(data) }

            try {
                try {
                    val dataJson = Gson().toJson(requestData)
                    val encryptedDataBase64 = CryptUtil.encryptData(dataJson, srvPub)

                    val deviceId = DeviceUtil.getEncryptDeviceId(context)
                    val encryptedDeviceId = deviceId

                    // The body is "v01", then the device id, then the Base64 ciphertext, joined
                    // with no separators.
                    val encryptedParams = "v01$encryptedDeviceId$encryptedDataBase64"
                    Log.d("HTTP_POST_BODY", encryptedDeviceId)
                    Log.d("HTTP_POST_BODY", encryptedDataBase64)
                    Log.d("HTTP_POST_BODY", encryptedParams)

                    // 发送请求
                    val finalUrl = "https://api.service.example/proxy/app/post/public"
                    val raw = Api.postText(finalUrl, encryptedParams)
                    Log.d("ApiRequest", "Response: $raw")
                    val myBody = Gson().fromJson<MyResponseBody>(raw, object : TypeToken<MyResponseBody>() {}.type)
                    val code = myBody.code
                    // A missing code counts as failure and is reported as -1.
                    if (code != null && code == 200) {
                        // 处理加密响应
                        var responseData = myBody.data as String?
                            ?: throw Api.HttpException(code, myBody.message ?: "")

                        // 解密响应
                        responseData = CryptUtil.decryptData(responseData, localPriv)
                        Log.d("decryptData", responseData)

                        // member/* 返回体需要再解包
                        if (url.startsWith("/member/")) {
                            responseData = Api.unwrapMemberPayload(responseData)
                        }

                        return Gson().fromJson<Any>(responseData, object : TypeToken<DeviceArgsEntity>() {}.type) as DeviceArgsEntity
                    } else {
                        throw Api.HttpException(code ?: -1, myBody.message ?: "")
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown untouched so the coroutine can stop without a
                    // warning, an alert or a wrapped HttpException.
                    throw e
                } catch (e: Exception) {
                    if (e is Api.HttpException) {
                        when (e.code) {
                            /** token失效 */
                            400103,
                            400503,
                            502000,
                            502006,
                            502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            400500 -> {
                                // 数据解密失败，不提示
                            }
                            else -> {
                                // Key and certificate errors show no warning because they may be
                                // retried.
                                if (!Api.isKeyCertError(e.code, e.message)) {
                                    SystemUtil.showWarn(context, e.message)
                                }
                            }
                        }
                        // Handled HTTP errors are rethrown so the outer catch can decide whether
                        // to retry.
                        throw Api.HttpException(e.code, e.message)
                    }
                    if (Api.isCryptoFailure(e)) {
                        // Crypto failures become code 400500, the code the handler above keeps
                        // silent.
                        throw Api.HttpException(400500, "数据解密失败")
                    }
                    // Any other failure alerts the user once and is wrapped with code -1.
                    val msg = if (isNetworkException(e)) "网络异常，请稍后重试" else e.message ?: "未知错误"
                    SystemUtil.alert(context, msg)
                    throw Api.HttpException(-1, msg)
                }
            } catch (err: Api.HttpException) {
                // Retries once, and only for key or certificate errors. On the second pass
                // retryCount > 0 forces a fresh device certificate fetch. Any other error, or a
                // second failure, is rethrown.
                if (retryCount <= 0 && Api.isKeyCertError(err.code, err.message)) {
                    retryCount++
                    continue
                }
                throw err
            }
        }
    }
}
