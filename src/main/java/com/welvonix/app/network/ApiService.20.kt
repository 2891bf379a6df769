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

    @Throws(Api.HttpException::class)
    suspend fun familyJoin(context: Context, params: Map<String, Any?>): String {
        val url = "/mine/family/join"
        var regenerated = false
        var needUserKey = false
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")
        while (true) {
            // 1. 客户端密钥管理
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                if (KeyStoreUtil.generateKeyPair("hck_rsa_user_key")) {
                    needUserKey = true
                } else {
                    Api.failKey("本地私钥未找到或解析失败")
                }
            }

            // 2. 服务器密钥管理
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                if (!Api.refreshUserMemberKey(context)) {
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                // After a server key refresh the local public key is not attached to this request.
                needUserKey = false
            }

            val srvPub = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            val localPriv = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            if (srvPub == null || localPriv == null) {
                Api.failKey(
                    if (localPriv == null) "本地私钥未找到或解析失败"
                    else "服务器 PEM 公钥未找到或解析失败"
                )
            }

            // 3. 准备请求负载
            val dataMap = mutableMapOf<String, Any?>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            ).apply { putAll(params) }

            // The params were merged last, so a caller key named url, time or token replaces the
            // generated value.
            if (needUserKey) {
                val pubBase64 = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                if (pubBase64.isNotEmpty()) dataMap["user_pub_key"] = pubBase64
            }

            val error = try {
                val plainText = Gson().toJson(dataMap)
                val encryptedData = CryptUtil.encryptData(plainText, srvPub)
                val encDeviceId = DeviceUtil.getEncryptDeviceId(context)

                // The body is "v01", then the encrypted device id, then the encrypted payload,
                // with no separators.
                val postBody = "v01$encDeviceId$encryptedData"
                Log.d("HTTP_POST_BODY", encDeviceId)
                Log.d("HTTP_POST_BODY", encryptedData)
                Log.d("HTTP_POST_BODY", postBody)

                // 4. 执行网络请求
                val requestUrl = "https://uapi.example/proxy/app/post/private"
                val resString = Api.postText(requestUrl, postBody)

                Log.d("ApiRequest", "Response: $resString")
                val response = Gson().fromJson<MyResponseBody<String>>(
                    resString,
                    object : TypeToken<MyResponseBody<String>>() {}.type
                )

                if (response.code != 200) {
                    // A missing code is reported as -1.
                    throw Api.HttpException(response.code ?: -1, response.message ?: "")
                }

                // 5. 解密响应
                val data = response.data ?: throw Api.HttpException(
                    response.code ?: -1,
                    response.message ?: ""
                )
                var decrypted = CryptUtil.decryptData(data, localPriv)
                Log.d("decryptData", decrypted)

                // Responses to requests that carried user_pub_key are wrapped and must be
                // unwrapped before parsing.
                if (needUserKey) decrypted = Api.unwrapMemberPayload(decrypted)
                return Gson().fromJson(decrypted, String::class.java)

            } catch (e: CancellationException) {
                // Rethrown before the generic catch so that coroutine cancellation is neither
                // alerted nor wrapped as an HttpException.
                throw e
            } catch (e: Api.HttpException) {
                // 登录/令牌失效错误处理
                if (e.code == 400103 || e.code == 400503 ||
                    e.code == 502006 || e.code == 502012 ||
                    e.code == 502000
                ) {
                    CommonUtil.clearToken()
                    CommonUtil.clearUsername()
                    Router.getInstance().navigateToLogin(context)
                } else if (e.code != 400500) {
                    // 自定义错误
                    if (!Api.isKeyCertError(e.code, e.message)) {
                        SystemUtil.showWarn(context, e.message)
                    }
                }
                // The error is returned rather than thrown so that the check below can choose
                // between retrying and rethrowing.
                Api.HttpException(e.code, e.message)
            } catch (e: Exception) {
                if (Api.isCryptoFailure(e)) {
                    // 400500 is also the code the HttpException branch skips when showing
                    // warnings.
                    Api.HttpException(400500, "数据解密失败")
                } else {
                    val msg = if (e.isNetworkException()) "网络异常，请稍后重试" else e.message ?: "未知错误"
                    SystemUtil.alert(context, msg)
                    Api.HttpException(-1, msg)
                }
            }

            // A key or certificate error triggers one retry with fresh keys; any error on the
            // retry, or any other error, is thrown.
            if (regenerated || !Api.isKeyCertError(error.code, error.message)) {
                throw error
            }
            // 密钥错误重试
            KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
            KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
            regenerated = true
            // The regenerated public key must be sent so the server can encrypt for it.
            needUserKey = true
        }
    }

}
