package com.welvonix.app.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.MyResponseBody
import com.welvonix.app.entity.device.DeviceEntity
import com.welvonix.app.network.Api.HttpException
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.CryptUtil
import com.welvonix.app.utils.DeviceUtil
import com.welvonix.app.utils.KeyStoreUtil
import com.welvonix.app.utils.SystemUtil
import java.util.concurrent.CancellationException

object ApiService {
    // 设备信息接口
    suspend fun devDemoList(context: Context): List<DeviceEntity> {
        val url = "/dev/device/demo/list"
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: null")

        var certErrorRetryCount = 0
        while (true) {
            // 重试时携带本地公钥，并按会员密钥解包返回数据
            var isMemberEncryptHeader = certErrorRetryCount > 0

            // 确保本地私钥存在
            val privateKeyPem = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            if (privateKeyPem == null) {
                val isGenerated = KeyStoreUtil.generateKeyPair("hck_rsa_user_key")
                if (!isGenerated) {
                    Api.failKey("本地私钥未找到或解析失败")
                }
                isMemberEncryptHeader = true
            }

            // 获取服务器公钥
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                if (!Api.refreshUserMemberKey(context)) {
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                isMemberEncryptHeader = false
            }

            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            val localPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            if (srvPublicKey == null || localPrivateKey == null) {
                Api.failKey(
                    if (localPrivateKey == null) "本地私钥未找到或解析失败"
                    else "服务器 PEM 公钥未找到或解析失败"
                )
            }

            // 准备请求数据
            val req = mutableMapOf<String, Any?>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )

            if (isMemberEncryptHeader) {
                val pubKeyBase64 = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                if (pubKeyBase64.isNotEmpty()) {
                    req["user_pub_key"] = pubKeyBase64
                }
            }

            try {
                try {
                    // 转为 JSON 字符串
                    val jsonData = Gson().toJson(req)
                    Log.d("httpPost", Gson().toJson(req - "token"))

                    // 使用公钥加密
                    val encryptData = CryptUtil.encryptData(jsonData, srvPublicKey)

                    // 获取设备唯一ID
                    val deviceId = DeviceUtil.getEncryptDeviceId(context)
                    val data = "v01" + deviceId + encryptData

                    Log.d("HTTP_POST_BODY", deviceId)
                    Log.d("HTTP_POST_BODY", encryptData)
                    Log.d("HTTP_POST_BODY", data)

                    // 发送POST请求
                    val fullUrl = "https://api.service.example" + "/proxy/app/post/private"
                    val responseBody = Api.postText(fullUrl, data)

                    Log.d("ApiRequest", "Response: $responseBody")

                    // 使用TypeToken解析MyResponseBody<T>类型
                    val type = object : TypeToken<MyResponseBody<String>>() {}.type
                    val result = Gson().fromJson<MyResponseBody<String>>(responseBody, type)

                    val responseCode = result.code
                    if (responseCode != null && responseCode == 200) {
                        val encData = result.data
                        if (encData == null) {
                            throw HttpException(responseCode, result.message ?: "")
                        }

                        // 使用私钥解密
                        val decryptedData = CryptUtil.decryptData(encData, localPrivateKey)
                        Log.d("decryptData", decryptedData)
                        // 如果使用会员加密头，解包返回数据
                        val processedData = if (isMemberEncryptHeader) {
                            Api.unwrapMemberPayload(decryptedData)
                        } else {
                            decryptedData
                        }
                        // 解析解密后的JSON
                        val deviceInfo = Gson().fromJson<Any>(processedData, object : TypeToken<List<DeviceEntity>>() {}.type) as List<DeviceEntity>

                        return deviceInfo
                    } else {
                        throw HttpException(responseCode ?: -1, result.message ?: "")
                    }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e

                    // 错误处理
                    when (e) {
                        is HttpException -> {
                            when (e.code) {
                                502000, 502006, 502012, 400503, 400103 -> {
                                    // 清除登录态并跳转登录
                                    CommonUtil.clearToken()
                                    CommonUtil.clearUsername()
                                    com.welvonix.app.router.Router.getInstance().navigateToLogin(context)
                                }
                                400500 -> {} // 解密失败等，静默
                                else -> {
                                    // 密钥证书错误时不弹提示
                                    val isKeyError = Api.isKeyCertError(e.code, e.message)
                                    if (!isKeyError) {
                                        SystemUtil.showWarn(context, e.message)
                                    }
                                }
                            }
                            throw HttpException(e.code, e.message)
                        }
                        else -> {
                            // 加解密失败
                            if (Api.isCryptoFailure(e)) {
                                throw HttpException(400500, "数据解密失败")
                            }

                            val errorMessage = when {
                                isNetworkException(e) -> "网络异常，请稍后重试"
                                else -> e.message ?: "未知错误"
                            }
                            SystemUtil.alert(context, errorMessage)
                            throw HttpException(-1, errorMessage)
                        }
                    }
                }
            } catch (e: HttpException) {
                // 外层捕获重试异常
                if (certErrorRetryCount < 1 && Api.isKeyCertError(e.code, e.message)) {
                    KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                    KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                    certErrorRetryCount++
                    continue // 继续循环，清密钥后重试一次
                } else {
                    throw e // 不重试则抛出
                }
            }
        }
    }
}
