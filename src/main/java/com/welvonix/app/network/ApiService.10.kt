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
    /** 注销账号：加密提交 /mine/account/destroy，返回解密后的结果；密钥证书错误时重新生成密钥并重试一次 */
    @Throws(Api.HttpException::class)
    suspend fun destroy(
        context: Context
    ): String {
        val url = "/mine/account/destroy"
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: null")
        var isRetry = false
        while (true) {
            // 重试时附带 user_pub_key
            var includeUserPubKey = isRetry

            // ==================== 1. 准备密钥体系 ====================
            // 1a. 本地私钥不存在时生成新的密钥对，并附带 user_pub_key
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                val keyReady = KeyStoreUtil.generateKeyPair("hck_rsa_user_key")
                if (!keyReady) {
                    Api.failKey("本地私钥未找到或解析失败")
                }
                includeUserPubKey = true
            }

            // 1b. 服务器 PEM 公钥不存在时向服务器刷新
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                val refreshed = Api.refreshUserMemberKey(context)
                if (!refreshed) {
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                // A successful refresh clears the flag set in 1a, so user_pub_key goes out only
                // when a server key was already stored. On a retry pass, step 1b runs when the
                // cleared server key is no longer found, and a refresh there also resets the retry
                // flag.
                includeUserPubKey = false
            }

            // 1c. 再次读取两把密钥，任一缺失即失败
            val serverPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            val userPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            if (serverPublicKey == null || userPrivateKey == null) {
                // When both keys are missing, the local private key message wins.
                Api.failKey(
                    if (userPrivateKey == null) "本地私钥未找到或解析失败"
                    else "服务器 PEM 公钥未找到或解析失败"
                )
            }

            // ==================== 3. 构建请求数据 ====================
            // 3a. 构建请求体 Map（使用 MutableMap 便于动态添加字段）
            val requestDataMap = mutableMapOf<String, Any?>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken(),
            )

            // 3b. 需要时添加 user_pub_key（Base64 编码的本地公钥）
            if (includeUserPubKey) {
                val localPublicKeyBase64 = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                // An empty public key is left out without any error.
                if (localPublicKeyBase64.isNotEmpty()) {
                    requestDataMap["user_pub_key"] = localPublicKeyBase64
                }
            }

            val failure = try {
                // 3c. 将请求数据转为 JSON 字符串
                val reqJsonData = Gson().toJson(requestDataMap)

                // ==================== 4. 请求体加密 ====================
                // ⚠️ 客户端用【服务端公钥】加密，服务端用【私钥】解密
                val encryptedData = CryptUtil.encryptData(reqJsonData, serverPublicKey)

                // 4b. 获取加密后的设备 ID
                val deviceId = DeviceUtil.getEncryptDeviceId(context)

                // 4c. 组装最终请求体：v01 + 设备 ID + 加密数据
                val finalContent = "v01" + deviceId + encryptedData
                Log.d("HTTP_POST_BODY", deviceId)
                Log.d("HTTP_POST_BODY", encryptedData)
                Log.d("HTTP_POST_BODY", finalContent)

                // ==================== 5. 发送请求 ====================
                val proxyUrlStr = "https://api.service.example" + "/proxy/app/post/private"

                val responseData = Api.postText(proxyUrlStr, finalContent)

                // ==================== 6. 响应解密 ====================
                // 打印响应日志
                Log.d("ApiRequest", "Response: $responseData")
                val responseType = object : TypeToken<MyResponseBody>() {}.type
                val responseBody = Gson().fromJson<MyResponseBody>(responseData, responseType)
                val code = responseBody.code

                if (code == 200) {
                    val base64Data = responseBody.data as String?
                    if (base64Data != null) {
                        var responseJsonStr = CryptUtil.decryptData(base64Data, userPrivateKey)
                        Log.d("decryptData", responseJsonStr)

                        // Unwrap only when user_pub_key was sent, so the response handling matches
                        // the request shape.
                        if (includeUserPubKey) {
                            responseJsonStr = Api.unwrapMemberPayload(responseJsonStr)
                        }

                        // The decrypted text is a JSON string literal, so a body of "\"ok\""
                        // becomes ok.
                        return Gson().fromJson<Any>(responseJsonStr, object : TypeToken<String>() {}.type) as String
                    } else {
                        // A 200 response with null data is still reported as a failure, carrying
                        // code 200.
                        throw Api.HttpException(code, responseBody.message ?: "")
                    }
                } else {
                    // A missing code is reported as -1.
                    throw Api.HttpException(code ?: -1, responseBody.message ?: "")
                }
            } catch (e: CancellationException) {
                // 上层取消直接向上透传，不进入重试/登出流程
                throw e
            } catch (e: Api.HttpException) {
                when (e.code) {
                    400103, 400503, 502000, 502006, 502012 -> {
                        // 清除本地 token 和用户名并跳转登录
                        CommonUtil.clearToken()
                        CommonUtil.clearUsername()
                        Router.getInstance().navigateToLogin(context)
                    }
                    400500 -> Unit
                    else -> {
                        // 其他错误全局提示（密钥证书错误除外）
                        if (!Api.isKeyCertError(e.code, e.message)) {
                            SystemUtil.showWarn(context, e.message)
                        }
                    }
                }
                // Every catch path yields an exception as the value of the try expression. Only a
                // successful decrypt leaves the loop by returning.
                Api.HttpException(e.code, e.message)
            } catch (e: Exception) {
                if (Api.isCryptoFailure(e)) {
                    // Crypto failures become 400500 here and show no alert.
                    Api.HttpException(400500, "数据解密失败")
                } else {
                    val msg = if (isNetworkException(e)) "网络异常，请稍后重试" else e.message ?: "未知错误"
                    SystemUtil.alert(context, msg)
                    Api.HttpException(-1, msg)
                }
            }

            // 首次请求遇到密钥证书错误时重新生成密钥并重试
            if (isRetry || !Api.isKeyCertError(failure.code, failure.message)) {
                throw failure
            }
            // Force a new user key pair and clear the stored server key, so the next pass goes
            // through key setup again.
            KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
            KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
            isRetry = true
        }
    }
}
