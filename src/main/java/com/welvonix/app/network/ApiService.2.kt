package com.welvonix.app.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.MyResponseBody
import com.welvonix.app.entity.proxy.ProxyRegisterEntity
import com.welvonix.app.network.Api.HttpException
import com.welvonix.app.router.Router
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.CryptUtil
import com.welvonix.app.utils.DeviceUtil
import com.welvonix.app.utils.KeyStoreUtil
import java.util.concurrent.CancellationException

object ApiService {

    // 检查app版本
    // Makes sure the device keys exist, posts an encrypted body and decrypts the reply.
    // On a key/cert error the device cert is renewed once and the request is retried.
    suspend fun appVersion(context: Context, params: Map<String, Any>): ProxyRegisterEntity {
        val api = Api
        val path = "/proxy/app/version"
        var retriedDeviceCert = false
        while (true) {
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null || KeyStoreUtil.getSrvPublicKeyFromPublic() == null) {
                val localKeyMissing = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null
                // A new key pair is forced only when the local private key is gone; if only the
                // server key is missing, the local key is kept.
                val success = api.ensureDeviceCert(context, forceRegenerate = localKeyMissing)
                if (!success) {
                    api.failKey("本地私钥未找到或解析失败")
                }
            }

            val publicKey = KeyStoreUtil.getPemPublicKey(context)
            val privateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key")

            if (publicKey == null || privateKey == null) {
                api.failKey(if (publicKey == null) "PEM 公钥未找到或解析失败" else "本地私钥未找到或解析失败")
            }

            return try {
                val data: MutableMap<String, Any> = mutableMapOf()
                // The timestamp goes in before putAll, so a "time" entry in params replaces it.
                data["time"] = System.currentTimeMillis()
                data.putAll(params)
                val requestBody: String = Gson().toJson(data)
                Log.d("httpPost", requestBody)
                val encryptString = CryptUtil.encryptData(requestBody, publicKey)
                val deviceID = DeviceUtil.getEncryptDeviceId(context)
                // The body is "v01", the device ID and the ciphertext joined with no separator.
                val byteToSend = "v01$deviceID$encryptString"
                Log.d("HTTP_POST_BODY", deviceID)
                Log.d("HTTP_POST_BODY", encryptString)
                Log.d("HTTP_POST_BODY", byteToSend)

                val root = api.postText("https://uapi.example$path", byteToSend)
                Log.d("ApiRequest", "Response: $root")
                val type = object : TypeToken<MyResponseBody<String>>() {}.type
                val body: MyResponseBody<String> = Gson().fromJson(root, type)
                val code = body.code
                if (code != null && code == 200) {
                    // A 200 reply with no data still fails, carrying code 200.
                    val dataToDecode = body.data ?: throw HttpException(code, body.message ?: "")
                    val decryptBody = CryptUtil.decryptData(dataToDecode, privateKey)
                    Log.d("decryptData", decryptBody)
                    val typeToken = object : TypeToken<ProxyRegisterEntity>(){}.type
                    val result: Any? = Gson().fromJson(decryptBody, typeToken)
                    result as ProxyRegisterEntity
                } else {
                    throw HttpException(code ?: -1, body.message ?: "")
                }
            } catch (e: Exception) {
                // Cancellation is rethrown unchanged so coroutine cancellation never turns into an
                // HttpException or triggers a retry.
                if (e is CancellationException) throw e
                val httpException = if (e is HttpException) {
                    when (e.code) {
                        // These codes end the session and open login, but the exception is still
                        // thrown afterwards.
                        400103, 400503, 502000, 502006, 502012 -> {
                            CommonUtil.clearToken()
                            CommonUtil.clearUsername()

                            val router = Router.getInstance()
                            router.navigateToLogin(context)
                        }
                        400500 -> {

                        }
                    }
                    e
                } else if (api.isCryptoFailure(e)) {
                    // Local decryption failures are reported as 400500.
                    HttpException(code = 400500, error = "数据解密失败")
                } else {
                    val message = if (isNetworkException(e)) {
                        "网络异常，请稍后重试"
                    } else {
                        e.message ?: "未知错误"
                    }
                    // Any other failure gets code -1.
                    HttpException(code = -1, error = message)
                }

                // Renewal happens at most once per call: the flag stops a second key/cert error
                // from looping, and that error is thrown to the caller.
                if (!retriedDeviceCert && api.isKeyCertError(httpException.code, httpException.message ?: "")) {
                    val refreshed = api.ensureDeviceCert(context, forceRegenerate = true)
                    if (refreshed) {
                        retriedDeviceCert = true
                        continue
                    }
                }
                throw httpException
            }
        }
    }
}
