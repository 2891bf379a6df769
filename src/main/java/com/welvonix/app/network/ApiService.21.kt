package com.welvonix.app.network

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.MyResponseBody
import com.welvonix.app.entity.family.FamilyCodeEntity
import com.welvonix.app.router.Router
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.CryptUtil
import com.welvonix.app.utils.DeviceUtil
import com.welvonix.app.utils.KeyStoreUtil
import com.welvonix.app.utils.SystemUtil

import java.util.concurrent.CancellationException

// ========================================
// 接口服务 RSA双密钥
// ========================================
object ApiService {

    suspend fun familyQrcode(context: Context): FamilyCodeEntity {
        val url = "/mine/family/qrcode"
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: null")
        var attempt = 0

        // Runs at most two passes. Pass 0 fails normally; a key or certificate error on pass 0
        // leads to one retry, and any error on pass 1 is rethrown at 141.
        while (true) {
            // 重试或新生成本地密钥时，请求需附带用户公钥
            var includePubKey = attempt > 0

            // Step 1: 确保本地有密钥对
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                val ok = KeyStoreUtil.generateKeyPair("hck_rsa_user_key")
                if (!ok) throw Api.failKey("本地私钥未找到或解析失败")
                includePubKey = true
            }

            // Step 2: 确保服务器公钥可用
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                val ok = Api.refreshUserMemberKey(context)
                if (!ok) throw Api.failKey("服务器 PEM 公钥未找到或解析失败")
                // 刷新服务器公钥后不再附带用户公钥
                includePubKey = false
            }
            val srvPublic = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            val localPrivate = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            // Both keys are read again after steps 1 and 2. If both are missing, the private-key
            // message wins.
            if (srvPublic == null || localPrivate == null) {
                throw Api.failKey(
                    if (localPrivate == null) "本地私钥未找到或解析失败"
                    else "服务器 PEM 公钥未找到或解析失败"
                )
            }

            // v01 要求：JSON 请求体，再用服务器公钥执行固定 v01 加密协议。
            val token = CommonUtil.getToken()
            val payloadMap = mutableMapOf<String, Any?>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to token
            )
            if (includePubKey) {
                val pub = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                // An empty key is left out of the payload entirely.
                if (pub.isNotEmpty()) payloadMap["user_pub_key"] = pub
            }

            try {
                try {
                    val jsonData = Gson().toJson(payloadMap)

                    // Step 3: v01 固定协议加密 + HTTP POST
                    val encryptData = CryptUtil.encryptData(jsonData, srvPublic)
                    val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                    // The prefix, encrypted device id and encrypted payload are joined with no
                    // separator.
                    val postData = "v01$encryptDeviceId$encryptData"
                    Log.d("HTTP_POST_BODY", encryptDeviceId)
                    Log.d("HTTP_POST_BODY", encryptData)
                    Log.d("HTTP_POST_BODY", postData)

                    // Step 4: 发送请求 + 解析原始响应
                    val rawRes = Api.postText("https://api.service.example/proxy/app/post/private", postData)
                    Log.d("ApiRequest", "Response: $rawRes")

                    val adapterRaw = Gson().fromJson<MyResponseBody<String>>(
                        rawRes,
                        object : TypeToken<MyResponseBody<String>>() {}.type
                    )

                    // Step 5: code + data 校验
                    val errorCode = adapterRaw.code
                    // A missing code is reported as -1. Only 200 passes.
                    if (errorCode != 200) throw Api.HttpException(errorCode ?: -1, adapterRaw.message ?: "")
                    // Code 200 with no data is still thrown, carrying 200.
                    val dataRaw = adapterRaw.data ?: throw Api.HttpException(errorCode ?: 200, adapterRaw.message ?: "")

                    // 解密响应内容
                    var jsonContent = CryptUtil.decryptData(dataRaw, localPrivate)
                    Log.d("decryptData", jsonContent)

                    // 附带用户公钥时，响应需先去掉包装
                    if (includePubKey) jsonContent = Api.unwrapMemberPayload(jsonContent)

                    return Gson().fromJson(jsonContent, object : TypeToken<FamilyCodeEntity>() {}.type)

                } catch (e: CancellationException) {
                    // Must come before the generic Exception catch, or coroutine cancellation
                    // would show an alert and turn into HttpException(-1).
                    throw e

                } catch (e: Api.HttpException) {
                    when (e.code) {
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
                            // 解密失败不提示
                        }
                        else -> {
                            // 密钥证书类错误不提示
                            if (!Api.isKeyCertError(e.code, e.message)) {
                                SystemUtil.showWarn(context, e.message)
                            }
                        }
                    }
                    // An exception thrown inside a catch clause is not caught by the sibling catch
                    // below, so this goes straight to the outer handler that decides on a retry.
                    throw Api.HttpException(e.code, e.message)
                } catch (e: Exception) {
                    // Crypto failures become 400500 without an alert. The outer handler may still
                    // retry if isKeyCertError accepts this code.
                    if (Api.isCryptoFailure(e)) throw Api.HttpException(400500, "数据解密失败")
                    val errorMessage = when {
                        isNetworkException(e) -> "网络异常，请稍后重试"
                        else -> e.message ?: "未知错误"
                    }
                    SystemUtil.alert(context, errorMessage)
                    throw Api.HttpException(-1, errorMessage)
                }
            } catch (e: Api.HttpException) {
                // 已重试或非证书类错误直接抛出
                if (attempt > 0 || !Api.isKeyCertError(e.code, e.message)) {
                    throw e
                }
                // 证书类错误，重新生成密钥后重试
                KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                // Clearing the server key makes the next pass refresh it in step 2, which resets
                // includePubKey to false.
                KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                attempt++
            }
        }
    }

}
