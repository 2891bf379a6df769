package com.welvonix.app.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.welvonix.app.entity.MyResponseBody
import com.welvonix.app.entity.mine.CmsEntity
import com.welvonix.app.router.Router
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.CryptUtil
import com.welvonix.app.utils.DeviceUtil
import com.welvonix.app.utils.KeyStoreUtil
import com.welvonix.app.utils.SystemUtil
import java.util.concurrent.CancellationException

object ApiService {

    /**
     * Posts an encrypted request for a single CMS entry to the public proxy endpoint and
     * decrypts the reply. A key or certificate error leads to one retry with a renewed
     * device certificate.
     */
    suspend fun cmsInfoSingle(context: Context, params: Map<String, Any>?): CmsEntity {
        // Counts passes. The loop allows two, and the second only follows a key or certificate
        // error.
        var isRepeat = 0
        val onSystemError = true
        val unwrapMember = false
        Log.d("HTTP_POST_SRV_KEY", "url: /opt/cms/info/single, data: $params")
        do {
            var needsNew = false
            if (isRepeat > 0) {
                // A retry always renews the device certificate instead of reusing the stored keys.
                needsNew = true
            } else if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null) {
                needsNew = true
            }
            // The certificate step is skipped only when no renewal is needed and the server public
            // key is already present.
            if (!needsNew && KeyStoreUtil.getSrvPublicKeyFromPublic() != null) {
                // both keys are ready
            } else if (!Api.ensureDeviceCert(context, needsNew)) {
                val message = if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null) {
                    "本地私钥未找到或解析失败"
                } else {
                    "服务器 PEM 公钥未找到或解析失败"
                }
                Api.failKey(message)
            }
            // The keys are read again because ensureDeviceCert may have stored new ones.
            val srvKey = KeyStoreUtil.getSrvPublicKeyFromPublic()
            val localKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key")
            if (srvKey == null || localKey == null) {
                val message = if (localKey == null) {
                    "本地私钥未找到或解析失败"
                } else {
                    "服务器 PEM 公钥未找到或解析失败"
                }
                Api.failKey(message)
            }
            val uri = "/opt/cms/info/single"
            val rsaData = LinkedHashMap<String, Any?>()
            rsaData["url"] = uri
            rsaData["time"] = System.currentTimeMillis()
            rsaData["token"] = CommonUtil.getToken()
            if (params != null) {
                // Caller params are added after url, time and token, so a param with one of those
                // names replaces it.
                rsaData.putAll(params)
            }
            try {
                val responseData = Gson().toJson(rsaData)
                val srvEncryptBody = CryptUtil.encryptData(responseData, srvKey)
                val deviceIdEnc = DeviceUtil.getEncryptDeviceId(context)
                // The version tag, encrypted device id and encrypted payload are joined with no
                // separator.
                val requestBody = "v01" + deviceIdEnc + srvEncryptBody
                Log.d("HTTP_POST_BODY", deviceIdEnc)
                Log.d("HTTP_POST_BODY", srvEncryptBody)
                Log.d("HTTP_POST_BODY", requestBody)
                val responseBodyStr = Api.postText("https://api.service.example" + "/proxy/app/post/public", requestBody)
                Log.d("ApiRequest", "Response: $responseBodyStr")
                val responseBody = Gson().fromJson(
                    responseBodyStr, object : com.google.gson.reflect.TypeToken<MyResponseBody>() {}.type
                ) as com.welvonix.app.entity.MyResponseBody
                val code = responseBody.code
                if (code == 200) {
                    val responseDataEnc = responseBody.data
                        ?: throw Api.HttpException(code, responseBody.message ?: "")
                    // The reply data is decrypted with the local private key, not the server key.
                    val decryptedData = CryptUtil.decryptData(responseDataEnc as String, localKey)
                    Log.d("decryptData", decryptedData)
                    val plain = if (unwrapMember) Api.unwrapMemberPayload(decryptedData) else decryptedData
                    val data: CmsEntity = Gson().fromJson(
                        plain, object : com.google.gson.reflect.TypeToken<CmsEntity>() {}.type
                    ) as com.welvonix.app.entity.mine.CmsEntity
                    return data
                }
                throw Api.HttpException(code ?: -1, responseBody.message ?: "")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val mappedError = when (e) {
                    is Api.HttpException -> {
                        when (e.code) {
                            // No warning is shown for this code. It is also the code given below
                            // to a decryption failure.
                            400500 -> {}
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            else -> {
                                // Key or certificate errors get no warning, since they may be
                                // retried.
                                if (onSystemError && !Api.isKeyCertError(e.code, e.message)) {
                                    SystemUtil.showWarn(context, e.message)
                                }
                            }
                        }
                        Api.HttpException(e.code, e.message)
                    }
                    else -> {
                        if (Api.isCryptoFailure(e)) {
                            Api.HttpException(400500, "数据解密失败")
                        } else {
                            val msg = if (isNetworkException(e)) "网络异常，请稍后重试" else (e.message ?: "未知错误")
                            if (onSystemError) {
                                SystemUtil.alert(context, msg)
                            }
                            Api.HttpException(-1, msg)
                        }
                    }
                }
                // Only the first pass retries, and only for a key or certificate error.
                if (isRepeat > 0 || !Api.isKeyCertError(mappedError.code, mappedError.message)) {
                    throw mappedError
                }
            }
            isRepeat++
        } while (isRepeat <= 1)
        // The second pass always returns or throws, so this line only satisfies the return type.
        throw Api.HttpException(-1, "")
    }
}
