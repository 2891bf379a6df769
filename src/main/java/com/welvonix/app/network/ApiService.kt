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
import com.welvonix.app.utils.SystemUtil
import java.util.concurrent.CancellationException

object ApiService {

    suspend fun register(
        context: Context,
        params: Map<String, Any>?
    ): ProxyRegisterEntity {
        val path = "/proxy/app/register"
        // With showError false, the warn and alert branches never run in this function.
        val showError = false
        val unwrapMember = false
        var isRetryWithEnsuredCert = false
        // Runs at most twice: the second pass happens only after a key/cert failure forced a fresh
        // device certificate.
        while (true) {
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null ||
                KeyStoreUtil.getSrvPublicKeyFromPublic() == null
            ) {
                val needCreate = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null
                if (!Api.ensureDeviceCert(context, needCreate)) {
                    Api.failKey("本地私钥未找到或解析失败")
                }
            }
            // 3) 再取 PEM 与私钥（用于加解密）
            val pemPk = KeyStoreUtil.getPemPublicKey(context)
            val myPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key")
            // Anything thrown here is outside the try, so it does not get the single key/cert
            // retry below.
            if (pemPk == null || myPrivateKey == null) {
                val reason =
                    if (pemPk == null) "PEM 公钥未找到或解析失败" else "本地私钥未找到或解析失败"
                Api.failKey(reason)
            }

            // "time" goes in first, so a "time" entry in params overwrites it.
            val input = mutableMapOf<String, Any>(
                "time" to System.currentTimeMillis()
            )
            params?.let { input.putAll(it) }

            try {
                val inputJson = Gson().toJson(input)
                val requestUrl = "https://api.backend.example" + path
                Log.d("httpPost", inputJson)

                val encryptData = CryptUtil.encryptData(inputJson, pemPk)
                val deviceId = DeviceUtil.getEncryptDeviceId(context)
                // Prefix, device id and ciphertext are joined with no separator.
                val bodyJson = "v01${deviceId}$encryptData"

                Log.d("HTTP_POST_BODY", deviceId)
                Log.d("HTTP_POST_BODY", encryptData)
                Log.d("HTTP_POST_BODY", bodyJson)


                val responseText = Api.postText(requestUrl, bodyJson)
                Log.d("ApiRequest", "Response: $responseText")
                val wrapper = Gson().fromJson<MyResponseBody<String>>(
                    responseText,
                    object : TypeToken<MyResponseBody<String>>() {}.type
                )

                if (wrapper.code != 200) {
                    throw HttpException(wrapper.code ?: -1, wrapper.message.orEmpty())
                }

                // A 200 response without data is still treated as an error.
                val mData = wrapper.data ?: throw HttpException(
                    wrapper.code ?: -1,
                    wrapper.message.orEmpty()
                )

                val decryptedResult = CryptUtil.decryptData(mData, myPrivateKey)
                Log.d("decryptData", decryptedResult)
                // unwrapMember is false, so the decrypted text is parsed as-is.
                val finalPlainText = if (unwrapMember) {
                    Api.unwrapMemberPayload(decryptedResult)
                } else {
                    decryptedResult
                }

                return Gson().fromJson<Any>(
                    finalPlainText,
                    object : TypeToken<ProxyRegisterEntity>() {}.type
                ) as ProxyRegisterEntity

            } catch (e: Exception) {
                // Cancellation is rethrown untouched so a cancelled coroutine is never turned into
                // HttpException(-1), shown to the user or retried.
                if (e is CancellationException) throw e
                val httpException = e as? HttpException
                val failure = if (httpException != null) {
                    when (httpException.code) {
                        // These codes end the session: token and username are cleared and login is
                        // opened, and the failure is still thrown.
                        400103, 400503, 502000, 502006, 502012 -> {
                            CommonUtil.clearToken()
                            CommonUtil.clearUsername()
                            Router.getInstance().navigateToLogin(context)
                        }
                        400500 -> {
                        }
                        else -> if (showError && !Api.isKeyCertError(
                                httpException.code,
                                httpException.message
                            )
                        ) {
                            SystemUtil.showWarn(context, httpException.message)
                        }
                    }
                    HttpException(httpException.code, httpException.message)
                } else if (Api.isCryptoFailure(e)) {
                    // Decryption failures reuse 400500, the code that gets no UI handling above.
                    HttpException(400500, "数据解密失败")
                } else {
                    // 网络问题直接抛 HttpException(-1, 网络异常)
                    val msg = if (isNetworkException(e)) "网络异常，请稍后重试" else (e.message ?: "未知错误")
                    if (showError) {
                        SystemUtil.alert(context, msg)
                    }
                    HttpException(-1, msg)
                }

                // Key/cert errors get a single retry after forcing a fresh device certificate
                if (isRetryWithEnsuredCert || !Api.isKeyCertError(failure.code, failure.message)) {
                    throw failure
                }
                // If a new certificate cannot be made, the original failure is thrown instead of
                // retrying.
                if (!Api.ensureDeviceCert(context, true)) {
                    throw failure
                }
                isRetryWithEnsuredCert = true
                continue
            }
        }
    }
}
