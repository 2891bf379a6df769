package com.welvonix.app.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.MyResponseBody
import com.welvonix.app.entity.family.FamilyMemberEntity
import com.welvonix.app.router.Router
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.CryptUtil
import com.welvonix.app.utils.DeviceUtil
import com.welvonix.app.utils.KeyStoreUtil
import com.welvonix.app.utils.SystemUtil
import java.util.concurrent.CancellationException

// familyList fetches the family member list over an encrypted request and regenerates the
// keys once when the server rejects the key certificate.
object ApiService {
    @Throws(Api.HttpException::class)
    suspend fun familyList(context: Context): List<FamilyMemberEntity> {
        // This also seeds sentUserPubKey, so the retry pass uploads the freshly generated public
        // key.
        var autoRetried = false
        val requestUrl = "/mine/family/list"
        // 预先输出一次即将发送的请求体（data 暂时输出占位）
        Log.d("HTTP_POST_SRV_KEY", "url: $requestUrl, data: null")
        while (true) {
            val userKeyAlias = "hck_rsa_user_key"
            // 自动重试时密钥对已重新生成，需要将公钥放入请求体中
            var sentUserPubKey = autoRetried

            // 确保本地用户密钥对存在且可解析；若不存在则自动生成
            if (KeyStoreUtil.getLocalPrivateKey(userKeyAlias) == null) {
                val generated = KeyStoreUtil.generateKeyPair(userKeyAlias)
                if (!generated) {
                    Api.failKey("本地私钥未找到或解析失败")
                }
                // 首次生成密钥对，将公钥放入请求体中
                sentUserPubKey = true
            }

            // 优先从本地加密存储中获取服务器公钥；若不存在则尝试刷新获取
            var srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            if (srvPublicKey == null) {
                val ok = Api.refreshUserMemberKey(context)
                if (!ok) {
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                // 刷新服务器公钥后不再上传本地用户公钥
                sentUserPubKey = false
            }
            // Read again because the first read may have been null before the refresh.
            srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            val userPrivateKey = KeyStoreUtil.getLocalPrivateKey(userKeyAlias)
            if (srvPublicKey == null || userPrivateKey == null) {
                val reason = if (userPrivateKey == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败"
                Api.failKey(reason)
            }

            // 构造请求参数
            val params = mutableMapOf<String, Any>().apply {
                put("url", requestUrl)
                put("time", System.currentTimeMillis())
                put("token", CommonUtil.getToken())
            }
            if (sentUserPubKey) {
                val userPubBase64 = KeyStoreUtil.getLocalPublicKeyBase64(userKeyAlias)
                if (userPubBase64.isNotEmpty()) {
                    params["user_pub_key"] = userPubBase64
                }
            }
            try {
                val jsonParams = Gson().toJson(params)
                // 日志中不输出 token
                Log.d("httpPost", Gson().toJson(params - "token"))
                // 使用服务器公钥对 JSON 参数进行加密
                val encryptedData = CryptUtil.encryptData(jsonParams, srvPublicKey)
                // 对设备ID进行加密处理
                val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                // The fields are joined with no separator, in the order "v01" prefix, encrypted
                // device ID, then encrypted payload.
                val finalData = "v01${encryptDeviceId}${encryptedData}"
                Log.d("HTTP_POST_BODY", encryptDeviceId)
                Log.d("HTTP_POST_BODY", encryptedData)
                Log.d("HTTP_POST_BODY", finalData)
                // 发起 POST 请求
                val fullUrl = "https://api.example" + "/proxy/app/post/private"
                val responseText = Api.postText(fullUrl, finalData)
                Log.d("ApiRequest", "Response: $responseText")

                val gson = Gson()
                val type = object : TypeToken<MyResponseBody>() {}.type
                val responseBody = gson.fromJson<MyResponseBody>(responseText, type)
                val code = responseBody.code
                if (code != null && code == 200) {
                    // A 200 with null data still fails, carrying code 200 into the catch below.
                    val encryptedResponse = responseBody.data as String?
                        ?: throw Api.HttpException(code, responseBody.message ?: "")
                    // 使用本地用户私钥解密响应数据
                    var decryptedData = CryptUtil.decryptData(encryptedResponse, userPrivateKey)
                    Log.d("decryptData", decryptedData)
                    // 若当前请求包含 user_pub_key，需先解出 member 数据
                    if (sentUserPubKey) {
                        // This must match the request: only responses to a request carrying
                        // user_pub_key are unwrapped.
                        decryptedData = Api.unwrapMemberPayload(decryptedData)
                    }
                    // 将解密后的 JSON 数据解析为家庭成员列表
                    return gson.fromJson<Any?>(decryptedData, object : TypeToken<List<FamilyMemberEntity>>() {}.type) as List<FamilyMemberEntity>
                } else {
                    // A missing code becomes -1.
                    throw Api.HttpException(code ?: -1, responseBody.message ?: "")
                }
            } catch (e: Exception) {
                // 协程取消：必须向上传播
                if (e is CancellationException) throw e
                // 根据异常类型进行不同处理
                val err: Api.HttpException = when (e) {
                    is Api.HttpException -> {
                        when (e.code) {
                            // For these codes the stored token and username are cleared and login
                            // is opened, but the error is still thrown.
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            400500 -> { /* 数据解密失败，不提示 */ }
                            else -> {
                                // Key-certificate errors show no warning, even on the final pass.
                                if (!Api.isKeyCertError(e.code, e.message)) {
                                    SystemUtil.showWarn(context, e.message)
                                }
                            }
                        }
                        Api.HttpException(e.code, e.message)
                    }
                    else -> {
                        // 解密异常统一归为数据解密失败
                        if (Api.isCryptoFailure(e)) {
                            // Crypto failures become 400500 with no alert, the same silent
                            // handling as the 400500 branch above.
                            Api.HttpException(400500, "数据解密失败")
                        } else {
                            val displayMsg = if (isNetworkException(e)) "网络异常，请稍后重试" else (e.message ?: "未知错误")
                            SystemUtil.alert(context, displayMsg)
                            Api.HttpException(-1, displayMsg)
                        }
                    }
                }

                // 若为密钥相关错误且尚未自动重试：重新生成密钥并重试（仅一次）
                if (!autoRetried && Api.isKeyCertError(err.code, err.message)) {
                    // The pair is regenerated and the stored server key is cleared, so the next
                    // pass goes through the refresh branch if that key then reads as null.
                    KeyStoreUtil.generateKeyPair("hck_rsa_user_key",true)
                    KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                    autoRetried = true
                    continue
                }
                throw err
            }
        }
    }
}
