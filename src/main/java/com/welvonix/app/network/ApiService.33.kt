package com.welvonix.app.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.MyResponseBody
import com.welvonix.app.entity.device.BluetoothDeviceEntity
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
     * Bluetooth device list.
     *
     * Sends an encrypted POST, decrypts the reply, and retries once after
     * regenerating the key pair when the server rejects the key.
     */
    suspend fun devBluetoothList(context: Context, params: Map<String, Any>): List<BluetoothDeviceEntity> {
        val path = "/dev/device/bluetooth/list"
        Log.d("HTTP_POST_SRV_KEY", "url: $path, data: $params")
        val requestParams: Map<String, Any>? = params
        val showErrorDialog = true
        var attemptedKeyRecovery = false

        while (true) {
            // After a key recovery the freshly generated public key is sent along
            var needPubKeyHeader = attemptedKeyRecovery
            var hasAsymKeyPair = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") != null
            if (!hasAsymKeyPair) {
                hasAsymKeyPair = KeyStoreUtil.generateKeyPair("hck_rsa_user_key")
                needPubKeyHeader = true
                if (!hasAsymKeyPair) {
                    Api.failKey("本地私钥未找到或解析失败")
                }
            }
            var srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            if (srvPublicKey == null) {
                val refreshed = Api.refreshUserMemberKey(context)
                // A refreshed server key does not need the public key sent, even if a new pair was
                // just generated.
                needPubKeyHeader = false
                hasAsymKeyPair = refreshed
                if (!hasAsymKeyPair) {
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
            }
            // Read again because the refresh above may have stored a server key.
            srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            val localPrivKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            val srvPubKey = srvPublicKey
            if (srvPubKey != null && localPrivKey != null) {
                val full = linkedMapOf<String, Any?>(
                    "url" to path,
                    "time" to System.currentTimeMillis(),
                    "token" to CommonUtil.getToken(),
                )
                // Caller params go in after url, time and token, so a param with one of those
                // names replaces it. The linked map keeps the JSON field order.
                requestParams?.let { full.putAll(it) }
                if (needPubKeyHeader) {
                    val userPub = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                    // An empty public key is left out rather than sent blank.
                    if (userPub.isNotEmpty()) {
                        full["user_pub_key"] = userPub
                    }
                }
                try {
                    val jsonString = Gson().toJson(full)
                    val encData = CryptUtil.encryptData(jsonString, srvPubKey)
                    val encDeviceId = DeviceUtil.getEncryptDeviceId(context)
                    // The body is the "v01" prefix, the encrypted device id and the encrypted
                    // payload, joined with no separator.
                    val sendBody = "v01" + encDeviceId + encData
                    Log.d("HTTP_POST_BODY", encDeviceId)
                    Log.d("HTTP_POST_BODY", encData)
                    Log.d("HTTP_POST_BODY", sendBody)

                    val fullUrl = "https://api.example" + "/proxy/app/post/private"
                    val responseString = Api.postText(fullUrl, sendBody)
                    Log.d("ApiRequest", "Response: $responseString")
                    val responseBody = Gson().fromJson(
                        responseString,
                        object : TypeToken<MyResponseBody?>() {}.type,
                    ) as MyResponseBody
                    val code = responseBody.code
                    // A missing code counts as a failure and is reported as -1.
                    if (code == null || code != 200) {
                        throw HttpException(code ?: -1, responseBody.message ?: "")
                    }
                    // A 200 reply with null data still fails, with code 200.
                    val dataString = responseBody.data as String?
                        ?: throw HttpException(code, responseBody.message ?: "")
                    var decryptData = CryptUtil.decryptData(dataString, localPrivKey)
                    Log.d("decryptData", decryptData)
                    // Replies are unwrapped only for requests that carried user_pub_key.
                    if (needPubKeyHeader) {
                        decryptData = Api.unwrapMemberPayload(decryptData)
                    }
                    val type = object : TypeToken<List<BluetoothDeviceEntity>>() {}.type
                    @Suppress("UNCHECKED_CAST")
                    return Gson().fromJson<Any?>(decryptData, type) as List<BluetoothDeviceEntity>
                } catch (e: Exception) {
                    // Rethrown so coroutine cancellation is not turned into an error dialog or a
                    // retry.
                    if (e is CancellationException) {
                        throw e
                    }
                    val apiException: HttpException = when {
                        e is HttpException -> {
                            val code = e.code
                            val msg = e.message ?: ""
                            when (code) {
                                400500 -> {
                                    // skip toast
                                }
                                // These codes clear the stored token and username and open the
                                // login screen.
                                400103,
                                400503,
                                502000,
                                502006,
                                502012 -> {
                                    CommonUtil.clearToken()
                                    CommonUtil.clearUsername()
                                    Router.getInstance().navigateToLogin(context)
                                }
                                else -> {
                                    // Key and certificate errors get no warning because they may
                                    // be retried.
                                    if (showErrorDialog && !Api.isKeyCertError(code, msg)) {
                                        SystemUtil.showWarn(context, msg)
                                    }
                                }
                            }
                            HttpException(code, msg)
                        }
                        Api.isCryptoFailure(e) -> {
                            // Decryption failures reuse 400500, the code that shows no toast.
                            HttpException(400500, "数据解密失败")
                        }
                        else -> {
                            val msgTxt = if (isNetworkException(e)) {
                                "网络异常，请稍后重试"
                            } else {
                                e.message ?: "未知错误"
                            }
                            if (showErrorDialog) {
                                SystemUtil.alert(context, msgTxt)
                            }
                            HttpException(-1, msgTxt)
                        }
                    }

                    // Only one key recovery is tried. A second key or certificate error, or any
                    // other error, is thrown to the caller.
                    if (
                        !attemptedKeyRecovery &&
                        Api.isKeyCertError(apiException.code, apiException.message ?: "")
                    ) {
                        attemptedKeyRecovery = true
                        KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                        KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                        // Restarts the loop with a forced new key pair and no cached server key,
                        // so the retry sends the new public key and unwraps the reply.
                        continue
                    }

                    throw apiException
                }
            }
            val keyError = if (localPrivKey == null) {
                "本地私钥未找到或解析失败"
            } else {
                "服务器 PEM 公钥未找到或解析失败"
            }
            Api.failKey(keyError)
        }
    } // End devBluetoothList

}
