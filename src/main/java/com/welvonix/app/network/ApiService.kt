package com.welvonix.app.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.MyResponseBody
import com.welvonix.app.entity.auth.CodeVerifyEntity
import com.welvonix.app.entity.auth.LoginEntity
import com.welvonix.app.entity.device.BluetoothDeviceEntity
import com.welvonix.app.entity.device.DeviceArgsEntity
import com.welvonix.app.entity.device.DeviceEntity
import com.welvonix.app.entity.device.DeviceInfoEntity
import com.welvonix.app.entity.device.DeviceIssueEntity
import com.welvonix.app.entity.device.DeviceLogEntity
import com.welvonix.app.entity.device.WineEntity
import com.welvonix.app.entity.family.FamilyCodeEntity
import com.welvonix.app.entity.family.FamilyMemberEntity
import com.welvonix.app.entity.home.PageEntity
import com.welvonix.app.entity.mine.CmsEntity
import com.welvonix.app.entity.mine.FeedbackEntity
import com.welvonix.app.entity.mine.ProfileEntity
import com.welvonix.app.entity.proxy.ProxyRegisterEntity
import com.welvonix.app.network.Api.HttpException
import com.welvonix.app.router.Router
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.CryptUtil
import com.welvonix.app.utils.DeviceUtil
import com.welvonix.app.utils.KeyStoreUtil
import com.welvonix.app.utils.SystemUtil
import java.lang.reflect.Type
import java.security.PrivateKey
import java.security.PublicKey
import java.util.concurrent.CancellationException

/**
 * Stateless object apart from its constants. Each public method owns its whole request cycle, so a
 * change to the envelope, the key rules or the error ladder has to be made in each method that
 * repeats it.
 */
object ApiService {

    /**
     * Registers this install through the device key pair. Unlike the proxy calls, the JSON carries
     * only time plus params (no url or token), is encrypted with the PEM key from getPemPublicKey,
     * and goes straight to the register path. No warning or alert is ever shown because showError
     * is fixed to false, yet the five session codes still clear the token and username and open
     * the login screen.
     */
    suspend fun register(
        context: Context,
        params: Map<String, Any>?
    ): ProxyRegisterEntity {
        // Appended to the base URL at 72; this is the actual request path, not a url field inside
        // the JSON.
        val path = "/proxy/app/register"
        // Fixed to false for this call, which keeps failures of registration silent apart from the
        // login redirect.
        val showError = false
        val unwrapMember = false
        // Becomes true only after a key or certificate error has made ensureDeviceCert issue a new
        // certificate; a second such error is then thrown, so the call sends at most two requests.
        var isRetryWithEnsuredCert = false
        while (true) {
            // Either key missing triggers repair: the local hck_rsa_key private key, or the server
            // key cached from the public side. With both present on the first pass this whole
            // block is skipped.
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null ||
                KeyStoreUtil.getSrvPublicKeyFromPublic() == null
            ) {
                // Replacement is requested only when the private key itself is gone; if just the
                // server key is missing, ensureDeviceCert is called with false and may keep the
                // existing pair.
                val needCreate = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null
                if (!Api.ensureDeviceCert(context, needCreate)) {
                    // A failed repair hands failKey the private-key message, whichever of the two
                    // keys was actually missing.
                    Api.failKey("本地私钥未找到或解析失败")
                }
            }
            // 3) 再取 PEM 与私钥（用于加解密）
            val pemPk = KeyStoreUtil.getPemPublicKey(context)
            // Read after the repair step so that the request uses whatever ensureDeviceCert just
            // stored; this private key later decrypts the reply.
            val myPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key")
            // The encrypting key here is the PEM key, not the getSrvPublicKeyFromPublic value
            // tested at 48, so both sources must be present for register to get this far.
            if (pemPk == null || myPrivateKey == null) {
                // With both keys absent the PEM message wins, because it is tested first.
                val reason =
                    if (pemPk == null) "PEM 公钥未找到或解析失败" else "本地私钥未找到或解析失败"
                Api.failKey(reason)
            }

            // Only the timestamp is set before params are merged, so a params entry named time
            // replaces it.
            val input = mutableMapOf<String, Any>(
                "time" to System.currentTimeMillis()
            )
            // Null params leaves a map with just the timestamp, e.g. {"time":1700000000000}.
            params?.let { input.putAll(it) }

            try {
                val inputJson = Gson().toJson(input)
                // The register path is joined to a fixed base; no shared post path is involved.
                val requestUrl = "https://api.backend.example" + path
                // The plain JSON is logged before encryption.
                Log.d("httpPost", inputJson)

                // The ciphertext is produced fresh on each pass, so the retry after a certificate
                // renewal never resends the old one.
                val encryptData = CryptUtil.encryptData(inputJson, pemPk)
                // The encrypted device id is fetched per request and travels in clear text before
                // the ciphertext.
                val deviceId = DeviceUtil.getEncryptDeviceId(context)
                // Body layout is the literal tag v01, the encrypted device id and the ciphertext
                // joined with no separator.
                val requestBody = "v01${deviceId}$encryptData"

                Log.d("HTTP_POST_BODY", deviceId)
                Log.d("HTTP_POST_BODY", encryptData)
                Log.d("HTTP_POST_BODY", requestBody)


                // Whatever postText throws, HTTP or I/O, is caught below and mapped like any other
                // failure.
                val responseText = Api.postText(requestUrl, requestBody)
                Log.d("ApiRequest", "Response: $responseText")
                // The envelope itself is plain JSON; only its data field carries ciphertext, held
                // as a string.
                val wrapper = Gson().fromJson<MyResponseBody<String>>(
                    responseText,
                    object : TypeToken<MyResponseBody<String>>() {}.type
                )

                // A missing code counts as non-200. Example: a reply of {"message":"x"} raises
                // HttpException(-1, "x").
                if (wrapper.code != 200) {
                    throw HttpException(wrapper.code ?: -1, wrapper.message.orEmpty())
                }

                // A 200 without data is still a failure; the exception keeps code 200 and the
                // envelope message.
                val encryptedData = wrapper.data ?: throw HttpException(
                    wrapper.code ?: -1,
                    wrapper.message.orEmpty()
                )

                // The reply is encrypted for this device's hck_rsa_key pair, so only the key read
                // at 58 can open it.
                val decryptedResult = CryptUtil.decryptData(encryptedData, myPrivateKey)
                Log.d("decryptData", decryptedResult)
                val finalPlainText = if (unwrapMember) {
                    Api.unwrapMemberPayload(decryptedResult)
                } else {
                    decryptedResult
                }

                // Gson maps the decrypted JSON onto ProxyRegisterEntity; if Gson yields null, as
                // it does for empty text, the cast throws inside this try and is handled by the
                // catch.
                return Gson().fromJson<Any>(
                    finalPlainText,
                    object : TypeToken<ProxyRegisterEntity>() {}.type
                ) as ProxyRegisterEntity

            } catch (e: Exception) {
                // Cancellation is rethrown first so a cancelled coroutine is neither reported nor
                // retried.
                if (e is CancellationException) throw e
                // HttpException values, raised above for bad envelopes or by any helper called in
                // the try, keep their own code; other exceptions are classified further down.
                val httpException = e as? HttpException
                val failure = if (httpException != null) {
                    when (httpException.code) {
                        // These five codes clear the stored token and username and route to login;
                        // the method still goes on to build and possibly throw the failure.
                        400103, 400503, 502000, 502006, 502012 -> {
                            CommonUtil.clearToken()
                            CommonUtil.clearUsername()
                            Router.getInstance().navigateToLogin(context)
                        }
                        // No UI for 400500. It is also the code this catch assigns to local
                        // decryption faults at 135.
                        400500 -> {
                        }
                        else -> if (showError && !Api.isKeyCertError(
                                httpException.code,
                                httpException.message
                            )
                        ) {
                            // Other server codes warn only when showError is on and isKeyCertError
                            // rejects them; key errors stay silent because they are the ones that
                            // get a retry.
                            SystemUtil.showWarn(context, httpException.message)
                        }
                    }
                    // A new HttpException with the same code and message is built, so failure is
                    // always an HttpException when the retry check reads it.
                    HttpException(httpException.code, httpException.message)
                } else if (Api.isCryptoFailure(e)) {
                    // Faults recognised by isCryptoFailure become 400500 with the fixed decryption
                    // message and no alert.
                    HttpException(400500, "数据解密失败")
                } else {
                    // 网络问题直接抛 HttpException(-1, 网络异常)
                    val msg = if (isNetworkException(e)) "网络异常，请稍后重试" else (e.message ?: "未知错误")
                    // For any other exception the text is the network message when
                    // isNetworkException matches, otherwise the exception's message, otherwise the
                    // unknown-error text; the code is -1.
                    if (showError) {
                        SystemUtil.alert(context, msg)
                    }
                    // Example: a socket timeout that isNetworkException accepts ends as
                    // HttpException(-1, network message).
                    HttpException(-1, msg)
                }

                // Key/cert errors get a single retry after forcing a fresh device certificate
                if (isRetryWithEnsuredCert || !Api.isKeyCertError(failure.code, failure.message)) {
                    // Thrown as is on the second pass or for any error isKeyCertError does not
                    // accept; a -1 network failure is never retried.
                    throw failure
                }
                // The certificate is renewed here, before looping, with replacement forced; if
                // ensureDeviceCert reports failure the original error is thrown instead of a key
                // message.
                if (!Api.ensureDeviceCert(context, true)) {
                    throw failure
                }
                // Marks the single allowed retry.
                isRetryWithEnsuredCert = true
                // Restarts the loop, which re-reads both keys and rebuilds the timestamp and
                // ciphertext.
                continue
            }
        }
    }

    // 检查app版本
    // Makes sure the device keys exist, posts an encrypted body and decrypts the reply.
    // On a key/cert error the device cert is renewed once and the request is retried.
    suspend fun appVersion(context: Context, params: Map<String, Any>): ProxyRegisterEntity {
        // Joined to its own base at 193, like register; this call does not use a shared post path.
        val path = "/proxy/app/version"
        // Same one-retry rule as register: true only after a successful forced certificate
        // renewal.
        var retriedDeviceCert = false
        while (true) {
            // Repair starts when either the device private key or the cached server key is
            // missing.
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null || KeyStoreUtil.getSrvPublicKeyFromPublic() == null) {
                val localKeyMissing = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null
                // replace is true only when the private key itself is gone.
                val success = Api.ensureDeviceCert(context, replace = localKeyMissing)
                if (!success) {
                    // A failed repair always reports the private-key message.
                    Api.failKey("本地私钥未找到或解析失败")
                }
            }

            // publicKey is the PEM key that encrypts the request; privateKey below decrypts the
            // reply.
            val publicKey = KeyStoreUtil.getPemPublicKey(context)
            val privateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key")

            if (publicKey == null || privateKey == null) {
                // With both keys absent, the PEM message is chosen first.
                Api.failKey(if (publicKey == null) "PEM 公钥未找到或解析失败" else "本地私钥未找到或解析失败")
            }

            // The try is an expression whose success value is returned; every catch path either
            // continues the loop or throws.
            return try {
                val data: MutableMap<String, Any> = mutableMapOf()
                // The timestamp goes in before params, so a caller key named time overrides it.
                data["time"] = System.currentTimeMillis()
                data.putAll(params)
                // Unlike register, params here is non-null and merged without a check.
                val requestBody: String = Gson().toJson(data)
                Log.d("httpPost", requestBody)
                val encryptString = CryptUtil.encryptData(requestBody, publicKey)
                val deviceID = DeviceUtil.getEncryptDeviceId(context)
                // Same three-part body as every call in this object.
                val postBody = "v01$deviceID$encryptString"
                Log.d("HTTP_POST_BODY", deviceID)
                Log.d("HTTP_POST_BODY", encryptString)
                Log.d("HTTP_POST_BODY", postBody)

                // Posted straight to the version path on this base.
                val root = Api.postText("https://uapi.example$path", postBody)
                Log.d("ApiRequest", "Response: $root")
                val type = object : TypeToken<MyResponseBody<String>>() {}.type
                // The envelope is parsed with the explicit type so data stays a String.
                val body: MyResponseBody<String> = Gson().fromJson(root, type)
                val code = body.code
                // Example: code 200 with data decrypts and parses; code 200 with null data throws
                // HttpException(200, message); a null code throws with -1.
                if (code != null && code == 200) {
                    val dataToDecode = body.data ?: throw HttpException(code, body.message ?: "")
                    // Decrypted with the hck_rsa_key private key; a wrong key surfaces as a crypto
                    // fault.
                    val decryptBody = CryptUtil.decryptData(dataToDecode, privateKey)
                    Log.d("decryptData", decryptBody)
                    val typeToken = object : TypeToken<ProxyRegisterEntity>(){}.type
                    val result: Any? = Gson().fromJson(decryptBody, typeToken)
                    // The untyped Gson result is cast; null from empty text fails the cast inside
                    // the try.
                    result as ProxyRegisterEntity
                } else {
                    throw HttpException(code ?: -1, body.message ?: "")
                }
            } catch (e: Exception) {
                // Cancellation passes through untouched.
                if (e is CancellationException) throw e
                // After the code handling, the original exception object itself becomes the
                // result, not a copy.
                val httpException = if (e is HttpException) {
                    when (e.code) {
                        // The five session codes clear the token and username and open login.
                        400103, 400503, 502000, 502006, 502012 -> {
                            CommonUtil.clearToken()
                            CommonUtil.clearUsername()

                            val router = Router.getInstance()
                            router.navigateToLogin(context)
                        }
                        // 400500 and every other code take no UI action; this when has no else, so
                        // appVersion never warns.
                        400500 -> {

                        }
                    }
                    // Returning e keeps the original stack trace for the throw at 242.
                    e
                } else if (Api.isCryptoFailure(e)) {
                    // Crypto faults become 400500 with the fixed message.
                    HttpException(code = 400500, message = "数据解密失败")
                } else {
                    val message = if (isNetworkException(e)) {
                        "网络异常，请稍后重试"
                    } else {
                        e.message ?: "未知错误"
                    }
                    // Network and other failures become -1 with no alert, since appVersion has no
                    // alert call.
                    HttpException(code = -1, message = message)
                }

                // Retry only once and only when ensureDeviceCert(replace = true) succeeds; a
                // failed renewal falls through to throw the original error.
                if (!retriedDeviceCert && Api.isKeyCertError(httpException.code, httpException.message)) {
                    val refreshed = Api.ensureDeviceCert(context, replace = true)
                    if (refreshed) {
                        retriedDeviceCert = true
                        // Loops back with new keys; the flag stops a third request.
                        continue
                    }
                }
                // Reached for non-key errors, a second key error, or a failed renewal.
                throw httpException
            }
        }
    }

    /**
     * Builds a TypeToken for a reified type; the anonymous subclass keeps the generic argument,
     * such as MyResponseBody<String>, available to Gson at run time. Because it is inline and
     * reified, each call site produces its own token class.
     */
    private inline fun <reified T> httpPostType() = object : TypeToken<T>() {}

    /**
     * Same construction as httpPostType; httpPostSrvKeyPublic uses it for its result type T.
     */
    private inline fun <reified T> httpPostSrvKeyPublicType() = object : TypeToken<T>() {}

    /**
     * Sends a verification-code request through the generic public-post helper. Params may hold
     * null values; with Gson's default settings such entries are left out of the JSON rather than
     * written as null.
     */
    suspend fun codeSend(context: Context, params: Map<String, Any?>): CodeVerifyEntity {
        // Logs the logical path and the raw params before anything is encrypted.
        Log.d("HTTP_POST_SRV_KEY", "url: /auth/code/send, data: $params")
        // showAlert = true lets the helper show warnings and alerts; unwrapMember keeps its
        // default false, so the decrypted text is parsed as is.
        return httpPostSrvKeyPublic<CodeVerifyEntity>(context, "/auth/code/send", params, showAlert = true)
    }

    /**
     * Generic form of the device-key public-post flow: checks the hck_rsa_key pair and server key,
     * sends url, time, token and params as one encrypted request to the public post path, and
     * decodes the reply into T. Being inline with reified T, the token built at 319 carries the
     * caller's concrete type, e.g. CodeVerifyEntity for codeSend. A key or certificate error is
     * retried once with a forced certificate.
     */
    private suspend inline fun <reified T> httpPostSrvKeyPublic(
        context: Context,
        url: String,
        params: Map<String, Any?>,
        showAlert: Boolean,
        unwrapMember: Boolean = false
    ): T {
        // 0 on the first pass and set to 1 by the catch; any value above 0 forces ensureDeviceCert
        // to replace the certificate on the next pass.
        var attempt = 0
        while (true) {
            // 1. 确保本地私钥与服务器公钥可用，重试时强制重新生成
            val needEnsure = attempt > 0 || KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null
            // Repair runs when replacement is needed or the server key is missing; on a first pass
            // with both keys present nothing is called.
            if (needEnsure || KeyStoreUtil.getSrvPublicKeyFromPublic() == null) {
                // needEnsure doubles as the replace flag, so a missing server key alone leads to
                // ensureDeviceCert(context, false).
                val ensureResult = Api.ensureDeviceCert(context, needEnsure)
                if (!ensureResult) {
                    // The message is chosen after the attempt: if a private key now exists, the
                    // server key is blamed.
                    val errorMsg = if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") != null) {
                        "服务器 PEM 公钥未找到或解析失败"
                    } else {
                        "本地私钥未找到或解析失败"
                    }
                    Api.failKey(errorMsg)
                }
            }

            // Read again because ensureDeviceCert may have replaced both keys.
            val srvKey = KeyStoreUtil.getSrvPublicKeyFromPublic()
            val localPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key")
            if (srvKey == null || localPrivateKey == null) {
                // With both null the private-key message wins here, the reverse of the order used
                // in register.
                val msg = if (localPrivateKey == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败"
                Api.failKey(msg)
            }

            // 2. 准备请求数据
            val data: MutableMap<String, Any?> = mutableMapOf(
                "url" to url,
                "time" to System.currentTimeMillis()
            )
            // The token is added after url and time; params follow at 292, so a caller key named
            // url, time or token overrides the generated value.
            data["token"] = CommonUtil.getToken()
            data.putAll(params)

            try {
                val jsonData = Gson().toJson(data)
                val encryptedData = CryptUtil.encryptData(jsonData, srvKey)
                val deviceId = DeviceUtil.getEncryptDeviceId(context)
                // Same body layout: v01, encrypted device id, ciphertext.
                val requestBody = "v01" + deviceId + encryptedData
                Log.d("HTTP_POST_BODY", deviceId)
                Log.d("HTTP_POST_BODY", encryptedData)
                Log.d("HTTP_POST_BODY", requestBody)

                // 3. 发送请求
                val postUrl = "https://uapi.example" + "/proxy/app/post/public"
                // Every use of this helper hits the same public post path; the logical endpoint
                // travels only inside the encrypted JSON as url.
                val responseBody = Api.postText(postUrl, requestBody)
                Log.d("ApiRequest", "Response: $responseBody")

                // 4. 解析响应
                val responseType = httpPostType<MyResponseBody<String>>().type
                // Parsed with the reified token so data stays a String.
                val myRespBody = Gson().fromJson<MyResponseBody<String>>(responseBody, responseType)
                // A missing code becomes -1 before the comparison.
                val code = myRespBody.code ?: -1
                if (code == 200) {
                    // A 200 without data throws with code 200.
                    val obj = myRespBody.data ?: throw Api.HttpException(code, myRespBody.message ?: "")
                    var json = CryptUtil.decryptData(obj, localPrivateKey)
                    Log.d("decryptData", json)
                    // When the caller asks for it, unwrapMemberPayload runs on the decrypted text
                    // before Gson sees it.
                    if (unwrapMember) {
                        json = Api.unwrapMemberPayload(json)
                    }
                    // The reified T resolves to the caller's real type here, including generic
                    // lists.
                    val type = httpPostSrvKeyPublicType<T>().type
                    // Unchecked cast to T; a mismatch fails in Gson or in the cast, still inside
                    // the try.
                    return Gson().fromJson<Any?>(json, type) as T
                } else {
                    throw Api.HttpException(code, myRespBody.message ?: "")
                }
            } catch (e: Exception) {
                // Cancellation escapes before any mapping.
                if (e is CancellationException) throw e
                var finalError: Api.HttpException = when (e) {
                    is Api.HttpException -> {
                        when (e.code) {
                            // The five session codes clear the token and username and open login.
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            400500 -> {}
                            else -> {
                                // Warnings need showAlert and an error that isKeyCertError
                                // rejects.
                                if (showAlert && !Api.isKeyCertError(e.code, e.message)) {
                                    SystemUtil.showWarn(context, e.message)
                                }
                            }
                        }
                        // Copied into a fresh HttpException with the same code and message.
                        Api.HttpException(e.code, e.message)
                    }
                    else -> {
                        if (Api.isCryptoFailure(e)) {
                            // Crypto faults map to 400500 silently.
                            Api.HttpException(400500, "数据解密失败")
                        } else {
                            // Network text when isNetworkException matches, otherwise the
                            // exception message, otherwise the unknown-error text.
                            val message = if (isNetworkException(e)) "网络异常，请稍后重试" else e.message ?: "未知错误"
                            if (showAlert) {
                                // The alert for non-HTTP failures is also gated by showAlert.
                                SystemUtil.alert(context, message)
                            }
                            // Such failures always carry code -1.
                            Api.HttpException(-1, message)
                        }
                    }
                }

                // 密钥证书错误时仅重试一次
                if (attempt != 0 || !Api.isKeyCertError(finalError.code, finalError.message)) {
                    // Thrown on the second attempt or for any error outside the key/cert class.
                    throw finalError
                }

                // No renewal happens here, unlike register; setting attempt makes the next pass
                // force it through needEnsure.
                attempt = 1
            }
        }
    }

    /**
     * 验证码校验接口：用服务器公钥加密请求、用本地私钥解密响应；
     * 遇到密钥证书错误时强制刷新设备证书后重试一次。
     */
    @Throws(Api.HttpException::class)
    suspend fun codeVerify(context: Context, params: Map<String, Any>): CodeVerifyEntity {
        // Placed in the JSON url field; the request itself goes to the public post path.
        val path = "/auth/code/verify"
        // Logs path and params in clear text.
        Log.d("HTTP_POST_SRV_KEY", "url: $path, data: $params")
        // Plays the role of attempt in httpPostSrvKeyPublic: true on the second pass, forcing a
        // certificate replacement.
        var triedRecover = false
        // Fixed true, so warnings and alerts are always allowed here.
        val showToast = true
        while (true) {
            // Replacement is forced on the retry or when the device private key is gone.
            val forceRefresh = triedRecover || KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null
            if (forceRefresh || KeyStoreUtil.getSrvPublicKeyFromPublic() == null) {
                // A missing server key alone leads to ensureDeviceCert with replace false.
                if (!Api.ensureDeviceCert(context, forceRefresh)) {
                    // Message chosen after the attempt, blaming the server key when a private key
                    // exists.
                    val reason = if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") != null) {
                        "服务器 PEM 公钥未找到或解析失败"
                    } else {
                        "本地私钥未找到或解析失败"
                    }
                    Api.failKey(reason)
                }
            }
            // Re-read after repair.
            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPublic()
            val localPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key")
            // Both keys are checked again because ensureDeviceCert can succeed without leaving
            // both readable.
            if (srvPublicKey == null || localPrivateKey == null) {
                Api.failKey(
                    if (localPrivateKey == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败"
                )
            }
            // token is set at construction; params merged at 401 may replace url, time or token.
            val mapParam =
                mutableMapOf<String, Any?>(
                    "url" to path,
                    "time" to System.currentTimeMillis(),
                    "token" to CommonUtil.getToken(),
                )
            mapParam.putAll(params)
            // The try is an expression that yields the error for the retry check; success leaves
            // through return at 419, so reaching 454 always means a failure is in hand.
            val apiErr: Api.HttpException = try {
                val postJson = Gson().toJson(mapParam)
                val postData = CryptUtil.encryptData(postJson, srvPublicKey)
                val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                // v01, encrypted device id, ciphertext.
                val body = "v01" + encryptDeviceId + postData
                Log.d("HTTP_POST_BODY", encryptDeviceId)
                Log.d("HTTP_POST_BODY", postData)
                Log.d("HTTP_POST_BODY", body)
                // Public post path on this method's own base.
                val url = "https://api.example" + "/proxy/app/post/public"
                val resp = Api.postText(url, body)
                Log.d("ApiRequest", "Response: $resp")
                val myResp = Gson().fromJson<MyResponseBody<String>>(resp, object : TypeToken<MyResponseBody<String>>() {}.type)
                val rc = myResp.code
                // rc is nullable, so a missing code fails this test and reaches 423 as -1.
                if (rc == 200) {
                    val data = myResp.data
                    // A 200 with null data falls to 421 and keeps code 200.
                    if (data != null) {
                        val decryptData = CryptUtil.decryptData(data, localPrivateKey)
                        // Parsed as CodeVerifyEntity; this method never unwraps a member payload.
                        return Gson().fromJson<Any>(decryptData, object : TypeToken<CodeVerifyEntity>() {}.type) as CodeVerifyEntity
                    }
                    throw Api.HttpException(rc, myResp.message ?: "")
                }
                throw Api.HttpException((rc ?: -1), myResp.message ?: "")
            } catch (t: Exception) {
                // Cancellation escapes.
                if (t is CancellationException) throw t
                when (t) {
                    is Api.HttpException -> {
                        when (t.code) {
                            // The five session codes clear the token and username and open login.
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            400500 -> {}
                            else -> if (showToast && !Api.isKeyCertError(t.code, t.message)) {
                                // Warns unless the error is a key/cert one.
                                SystemUtil.showWarn(context, t.message)
                            }
                        }
                        // The fresh copy becomes the value of the catch and so of apiErr.
                        Api.HttpException(t.code, t.message)
                    }
                    else -> {
                        if (Api.isCryptoFailure(t)) {
                            // Crypto faults become 400500 silently.
                            Api.HttpException(400500, "数据解密失败")
                        } else {
                            // Network text or the exception's own message, with the unknown-error
                            // text as last resort.
                            val errMsg = if (isNetworkException(t)) "网络异常，请稍后重试" else (t.message ?: "未知错误")
                            if (showToast) {
                                // showToast is fixed true, so this alert always shows.
                                SystemUtil.alert(context, errMsg)
                            }
                            // Non-HTTP failures carry code -1.
                            Api.HttpException(-1, errMsg)
                        }
                    }
                }
            }
            // Example: a first key/cert error sets triedRecover and loops with forced replacement;
            // a second key/cert error, or any other error, is thrown.
            if (triedRecover || !Api.isKeyCertError(apiErr.code, apiErr.message)) {
                throw apiErr
            }
            // The loop continues because while(true) has no exit other than return or throw.
            triedRecover = true
        }
    }

    /**
     * Fetches page data over the public post path with the device key pair. Params may be null or
     * hold null values. A key or certificate error is retried once, and that retry always calls
     * ensureDeviceCert with replacement.
     */
    suspend fun pageInfo(context: Context, params: Map<String, Any?>?): PageEntity {
        // Logical path carried inside the encrypted JSON.
        val url = "/opt/dec/page/info"
        // Fixed true, so warnings and alerts show for this call.
        val showFailureAlert = true
        // Fixed false, so the decrypted text is parsed without unwrapping.
        val unwrapMember = false
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")

        // A key or certificate error is retried once with a forced certificate refresh
        var attemptPublicKeyRepair = false
        // Runs at most two passes: the retry flag below allows one repeat.
        while (true) {
            // Read once per pass to decide whether the certificate must be replaced.
            val localKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key")
            val needRefreshServerPublicKey = attemptPublicKeyRepair || localKey == null
            // A forced pass always calls ensureDeviceCert(context, true); otherwise a cached
            // server key is enough. Example: first pass with both keys present yields true without
            // any call.
            val serverKeyReady = if (needRefreshServerPublicKey) {
                Api.ensureDeviceCert(context, true)
            } else {
                // Short-circuit: ensureDeviceCert(context, false) runs only when the server key is
                // missing.
                KeyStoreUtil.getSrvPublicKeyFromPublic() != null || Api.ensureDeviceCert(context, false)
            }

            // ensureDeviceCert reporting failure is the only way to get here.
            if (!serverKeyReady) {
                Api.failKey(
                    if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") != null) {
                        "服务器 PEM 公钥未找到或解析失败"
                    } else {
                        "本地私钥未找到或解析失败"
                    }
                )
            }

            // Read again after any repair.
            val srvKey = KeyStoreUtil.getSrvPublicKeyFromPublic()
            val privKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key")

            // With both absent the private-key message wins.
            if (srvKey == null || privKey == null) {
                Api.failKey(
                    if (privKey == null) {
                        "本地私钥未找到或解析失败"
                    } else {
                        "服务器 PEM 公钥未找到或解析失败"
                    }
                )
            }

            // The token is included at construction; later params entries may replace any of the
            // three fields.
            val mutableData = mutableMapOf<String, Any?>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            // Null params is skipped; with Gson's default settings a null value inside params is
            // dropped from the JSON rather than written as null.
            if (params != null) {
                mutableData.putAll(params)
            }

            // Two nested trys: the inner one turns every failure into an HttpException and does
            // the UI work, the outer one only decides whether to retry.
            try {
                try {
                    val dataJson = Gson().toJson(mutableData)
                    val bodyEnc = CryptUtil.encryptData(dataJson, srvKey)
                    val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                    // v01, encrypted device id, ciphertext.
                    val postBody = "v01$encryptDeviceId$bodyEnc"

                    Log.d("HTTP_POST_BODY", encryptDeviceId)
                    Log.d("HTTP_POST_BODY", bodyEnc)
                    Log.d("HTTP_POST_BODY", postBody)

                    // Public post path.
                    val responseString = Api.postText("https://uapi.example/proxy/app/post/public", postBody)

                    Log.d("ApiRequest", "Response: $responseString")

                    val myResponseBody =
                        Gson().fromJson<MyResponseBody<String>>(responseString, object : TypeToken<MyResponseBody<String>>() {}.type)
                    val code = myResponseBody.code
                    // Null or non-200 codes go to 540 with -1 standing in for null.
                    if (code != null && code == 200) {
                        val encData = myResponseBody.data
                        // A 200 without data keeps code 200 in the exception.
                        if (encData == null) {
                            throw HttpException(code, myResponseBody.message ?: "")
                        }
                        // Decrypted with the hck_rsa_key private key.
                        var decData = CryptUtil.decryptData(encData, privKey)
                        Log.d("decryptData", decData)
                        if (unwrapMember) {
                            decData = Api.unwrapMemberPayload(decData)
                        }
                        // Gson result cast to PageEntity; null from empty text fails the cast
                        // inside the inner try.
                        return Gson().fromJson<Any?>(decData, object : TypeToken<PageEntity>() {}.type) as PageEntity
                    } else {
                        throw HttpException(code ?: -1, myResponseBody.message ?: "")
                    }
                } catch (e: Exception) {
                    // Cancellation is rethrown from the inner catch, and the outer catch only
                    // takes HttpException, so it leaves the method.
                    if (e is CancellationException) {
                        throw e
                    }
                    if (e is HttpException) {
                        when (e.code) {
                            // The five session codes clear the token and username and open login.
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            400500 -> {
                            }
                            else -> {
                                // Warn only with showFailureAlert on and for errors outside the
                                // key/cert class.
                                if (showFailureAlert && !Api.isKeyCertError(e.code, e.message)) {
                                    SystemUtil.showWarn(context, e.message)
                                }
                            }
                        }
                        // Rethrown as a copy so the outer catch sees it.
                        throw HttpException(e.code, e.message)
                    }
                    if (Api.isCryptoFailure(e)) {
                        // Crypto faults go to the outer catch as 400500.
                        throw HttpException(400500, "数据解密失败")
                    }
                    // Network text or the exception's message, else the unknown-error text.
                    val displayMessage = if (isNetworkException(e)) {
                        "网络异常，请稍后重试"
                    } else {
                        e.message ?: "未知错误"
                    }
                    // Alert gated by the fixed flag.
                    if (showFailureAlert) {
                        SystemUtil.alert(context, displayMessage)
                    }
                    // The -1 exception goes to the outer catch like every other inner failure.
                    throw HttpException(-1, displayMessage)
                }
            } catch (e: HttpException) {
                // Only the first key/cert error is retried.
                if (attemptPublicKeyRepair || !Api.isKeyCertError(e.code, e.message)) {
                    throw e
                }
                // The next pass forces ensureDeviceCert(context, true) through
                // needRefreshServerPublicKey.
                attemptPublicKeyRepair = true
            }
        }
    }

    /**
     * 【登录账号】- 经 proxy 路由。请求用服务器公钥加密，响应用本地用户私钥解密；
     * 遇到密钥或证书错误时重新准备密钥并重试一次。
     */
    @Throws(Api.HttpException::class)
    suspend fun loginAccount(context: Context, params: Map<String, Any?>): LoginEntity {
        // Logical path carried in the JSON; the request goes to the login post path at 630.
        val path = "/auth/login/account"
        // Allows one retry per call.
        var keyDenialRetried = false
        // Set after a decryption failure; the next pass replaces the hck_rsa_user_key pair.
        var regenerateUserKey = false
        // Set after any other key/cert error; the next pass forces a new device certificate.
        var forceDeviceCert = false
        // Only the path is logged here; params are not.
        Log.d("HTTP_POST_SRV_KEY", "url: $path")
        while (true) {
            // The user pair is created when missing, or replaced when regenerateUserKey is set;
            // the second argument mirrors that flag, so a merely missing pair is created without
            // forcing.
            if ((regenerateUserKey || KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) &&
                !KeyStoreUtil.generateKeyPair("hck_rsa_user_key", regenerateUserKey)
            ) {
                // A failed generation reports the private-key message.
                Api.failKey("本地私钥未找到或解析失败")
            }
            // Login also needs the device pair, because the request is encrypted with the
            // device-side server key.
            val deviceKeyMissing = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null
            // Device certificate is (re)requested when forced, when the device key is missing or the server key is absent
            if (forceDeviceCert || deviceKeyMissing || KeyStoreUtil.getSrvPublicKeyFromPublic() == null) {
                // Replacement is asked for when forced or when the device key is gone; a missing
                // server key alone calls with false.
                if (!Api.ensureDeviceCert(context, forceDeviceCert || deviceKeyMissing)) {
                    // Message chosen from the state before repair: a missing device key blames the
                    // private key.
                    Api.failKey(if (deviceKeyMissing) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败")
                }
            }

            // Two key families meet here: the request uses the server key from the public side,
            // while the reply is decrypted with the user key.
            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPublic()
            // The user private key, not the device one, decrypts the login reply.
            val privateKeyForResponseDecrypt = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            if (srvPublicKey == null || privateKeyForResponseDecrypt == null) {
                // With both absent the private-key message wins.
                Api.failKey(if (privateKeyForResponseDecrypt == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败")
            }
            // url, time and token first; params at 616 may replace them.
            val data = mutableMapOf<String, Any?>("url" to path, "time" to System.currentTimeMillis(), "token" to CommonUtil.getToken())
            data.putAll(params)
            // Login always sends the user public key, unlike the private-post calls that send it
            // only for a new pair; an empty Base64 string counts as a missing key.
            val localPubKey = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
            if (localPubKey.isEmpty()) Api.failKey("本地私钥未找到或解析失败")
            // Set after params are merged, so params can never override user_pub_key.
            data["user_pub_key"] = localPubKey

            try {
                // The inner try maps failures to HttpException; the outer catch at 665 handles
                // only the retry choice.
                try {
                    val json = Gson().toJson(data)
                    val encrypted = CryptUtil.encryptData(json, srvPublicKey)
                    val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                    // v01, encrypted device id, ciphertext.
                    val body = "v01$encryptDeviceId$encrypted"
                    Log.d("HTTP_POST_BODY", encryptDeviceId)
                    Log.d("HTTP_POST_BODY", encrypted)
                    Log.d("HTTP_POST_BODY", body)
                    // Login post path, not the public or private one.
                    val url = "https://api.example" + "/proxy/app/post/login"
                    val response = Api.postText(url, body)

                    Log.d("ApiRequest", "Response: $response")
                    val type: Type = object : TypeToken<MyResponseBody<String>>() {}.type
                    val responseBody = Gson().fromJson<MyResponseBody<String>>(response, type)
                    val code = responseBody.code
                    // Nullable code: a missing code fails this test and throws with -1 at 643.
                    if (code == 200) {
                        // A 200 without data throws with code 200.
                        val encryptedData = responseBody.data
                            ?: throw Api.HttpException(code, responseBody.message ?: "")
                        // Decrypted with the user private key.
                        val decrypted = CryptUtil.decryptData(encryptedData, privateKeyForResponseDecrypt)
                        // Parsed as LoginEntity with no unwrap step.
                        return Gson().fromJson<Any?>(decrypted, object : TypeToken<LoginEntity>() {}.type) as LoginEntity
                    }
                    throw Api.HttpException(code ?: -1, responseBody.message ?: "")
                } catch (e: Exception) {
                    // Cancellation escapes both catches.
                    if (e is CancellationException) throw e
                    if (e is Api.HttpException) {
                        when (e.code) {
                            // The five session codes clear the token and username and open login
                            // even during login.
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            400500 -> Unit
                            else -> if (!Api.isKeyCertError(e.code, e.message)) {
                                // No flag gates this warning; only key/cert errors stay silent.
                                SystemUtil.showWarn(context, e.message)
                            }
                        }
                        // Rethrown as a copy to the outer catch.
                        throw Api.HttpException(e.code, e.message)
                    }
                    // Crypto faults become 400500 with the fixed message, which the outer catch
                    // matches to pick the user-key repair.
                    if (Api.isCryptoFailure(e)) throw Api.HttpException(400500, "数据解密失败")
                    // Network text or the exception's own message, else the unknown-error text.
                    val message = if (isNetworkException(e)) "网络异常，请稍后重试" else e.message ?: "未知错误"
                    // Alert always shown for non-HTTP failures.
                    SystemUtil.alert(context, message)
                    // Non-HTTP failures carry -1.
                    throw Api.HttpException(-1, message)
                }
            } catch (e: Api.HttpException) {
                // Second errors and non-key errors are thrown.
                if (keyDenialRetried || !Api.isKeyCertError(e.code, e.message)) {
                    throw e
                }
                // A decryption failure points at the user key pair, anything else at the device certificate
                if (e.message == "数据解密失败") {
                    // A decryption failure points the next pass at a fresh user key pair.
                    regenerateUserKey = true
                } else {
                    // Any other key/cert error forces a new device certificate instead.
                    forceDeviceCert = true
                }
                // Marks the single retry.
                keyDenialRetried = true
            }
        }
    }

    /**
     * Base used by loginCode only; the other methods inline their own base strings.
     */
    private const val PROXY_BASE_URL = "https://uapi.service.example"
    /**
     * Login post path, used by loginCode only.
     */
    private const val POST_LOGIN_PROXY_PATH = "/proxy/app/post/login"
    /**
     * Placed in the JSON url field and in the log line.
     */
    private const val LOGIN_CODE_API_PATH = "/auth/login/code"

    /**
     * 验证码登录请求：加密提交参数，解密返回的 LoginEntity；
     * 遇到密钥/证书错误时重建密钥或证书后重试一次
     */
    suspend fun loginCode(
        context: Context,
        params: Map<String, Any>
    ): LoginEntity {
        // Fixed true, so warnings and alerts show.
        val showError = true
        // Fixed false and passed to parseLoginReply, so no unwrap happens.
        val unwrapMember = false
        // One retry per call.
        var retried = false
        // Set after a decryption failure; the next pass forces a new user key pair.
        var regenUserKey = false
        // Set after any other key/cert error; the next pass forces a new device certificate.
        var forceCert = false

        // Only the path is logged, never params.
        Log.d("HTTP_POST_SRV_KEY", "url: $LOGIN_CODE_API_PATH")

        // At most two passes, bounded by retried.
        while (true) {
            // 1) 本地密钥（缺失或需要重置时重新生成）
            if ((regenUserKey || KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) &&
                !KeyStoreUtil.generateKeyPair("hck_rsa_user_key", regenUserKey)
            ) {
                // Reports the private-key message when the user pair cannot be generated.
                Api.failKey("本地私钥未找到或解析失败")
            }

            // 2) 设备证书与服务端公钥（缺失或需要刷新时重新获取）
            val deviceKeyMissing = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null
            // Repair when forced, when the device key is gone, or when the server key is missing.
            if (forceCert || deviceKeyMissing || KeyStoreUtil.getSrvPublicKeyFromPublic() == null) {
                // Replace requested only when forced or when the device key is gone.
                if (!Api.ensureDeviceCert(context, forceCert || deviceKeyMissing)) {
                    // Message from the pre-repair state.
                    Api.failKey(
                        if (deviceKeyMissing) "本地私钥未找到或解析失败"
                        else "服务器 PEM 公钥未找到或解析失败"
                    )
                }
            }

            // 3) 服务端公钥 + 本地私钥
            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPublic()
            // User private key that decrypts the reply in parseLoginReply.
            val userPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            // Both keys must be present after the repair step.
            if (srvPublicKey == null || userPrivateKey == null) {
                Api.failKey(
                    if (userPrivateKey == null) "本地私钥未找到或解析失败"
                    else "服务器 PEM 公钥未找到或解析失败"
                )
            }

            // 4) 组装请求体
            val requestData = mutableMapOf<String, Any?>(
                "url" to LOGIN_CODE_API_PATH,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken(),
            )
            // Params may replace url, time or token.
            requestData.putAll(params)
            // The user public key is always sent for login.
            val userPubKey = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
            // An empty Base64 string counts as a missing key.
            if (userPubKey.isEmpty()) Api.failKey("本地私钥未找到或解析失败")
            // Added after params so callers cannot override it.
            requestData["user_pub_key"] = userPubKey

            try {
                // Inner try: maps failures; the outer catch decides on a retry.
                try {
                    // 5) 加密
                    val rawJson = Gson().toJson(requestData)
                    // Encrypted with the device-side server key.
                    val encrypted = CryptUtil.encryptData(rawJson, srvPublicKey)
                    val encryptedDeviceId = DeviceUtil.getEncryptDeviceId(context)
                    // v01, encrypted device id, ciphertext.
                    val requestBody = "v01$encryptedDeviceId$encrypted"

                    Log.d("HTTP_POST_BODY", encryptedDeviceId)
                    Log.d("HTTP_POST_BODY", encrypted)
                    Log.d("HTTP_POST_BODY", requestBody)

                    // 6) 发送
                    val responseBody = Api.postText(
                        "$PROXY_BASE_URL$POST_LOGIN_PROXY_PATH",
                        requestBody,
                    )

                    // 7) 解析返回
                    return parseLoginReply(
                        reply = responseBody,
                        privateKey = userPrivateKey,
                        unwrapMember = unwrapMember,
                    )
                } catch (e: Exception) {
                    // Cancellation passes both catches.
                    if (e is CancellationException) throw e

                    // HttpException raised by parseLoginReply's envelope checks lands here too.
                    if (e is Api.HttpException) {
                        when (e.code) {
                            // The five session codes clear the token and username and open login.
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            400500 -> {}
                            else -> {
                                // Warn only with showError and for errors outside the key/cert
                                // class.
                                if (showError && !Api.isKeyCertError(e.code, e.message)) {
                                    SystemUtil.showWarn(context, e.message)
                                }
                            }
                        }
                        // Copy rethrown to the outer catch.
                        throw Api.HttpException(e.code, e.message)
                    }

                    if (Api.isCryptoFailure(e)) {
                        // Crypto faults get the fixed message that 802 matches.
                        throw Api.HttpException(400500, "数据解密失败")
                    }

                    // Network text, the exception message, or the unknown-error text.
                    val msg = if (isNetworkException(e)) "网络异常，请稍后重试"
                    else e.message ?: "未知错误"

                    // Alert gated by showError.
                    if (showError) {
                        SystemUtil.alert(context, msg)
                    }
                    // -1 for non-HTTP failures.
                    throw Api.HttpException(-1, msg)
                }
            } catch (e: Api.HttpException) {
                // 只对密钥/证书错误重试一次
                if (retried || !Api.isKeyCertError(e.code, e.message)) {
                    // Second or non-key errors are thrown.
                    throw e
                }

                // Matches the exact message set at 785, so only local decryption faults choose the
                // user-key repair.
                if (e.message == "数据解密失败") {
                    // Next pass forces a new user key pair.
                    regenUserKey = true
                } else {
                    // Next pass forces a new device certificate.
                    forceCert = true
                }

                // Marks the one retry.
                retried = true
            }
        }
    }

    /**
     * Parses the login envelope and decrypts its data with the given user private key. It holds no
     * retry or UI logic: every failure it raises goes to the caller's catch. It also does the
     * response logging that loginCode leaves to it.
     */
    private fun parseLoginReply(
        reply: String,
        privateKey: PrivateKey,
        unwrapMember: Boolean,
    ): LoginEntity {
        // The raw envelope is logged before parsing.
        Log.d("ApiRequest", "Response: $reply")

        val type = object : TypeToken<MyResponseBody<String>>() {}.type
        // Parsed with an explicit type so data stays a String.
        val base: MyResponseBody<String> = Gson().fromJson(reply, type)
        val code = base.code
        // A null or non-200 code falls to 831, with -1 standing in for null.
        if (code != null && code == 200) {
            // A 200 without data throws with code 200.
            val data = base.data ?: throw Api.HttpException(code, base.message.orEmpty())

            // Decrypted with the key the caller passed.
            val decryptData = CryptUtil.decryptData(data, privateKey)

            // Unwraps only when the caller asks.
            val json = if (unwrapMember) Api.unwrapMemberPayload(decryptData) else decryptData
            // A null Gson result, as for empty text, fails the cast.
            return Gson().fromJson<LoginEntity?>(json, object : TypeToken<LoginEntity>() {}.type) as LoginEntity
        }
        // The envelope message, or empty text, becomes the exception message.
        throw Api.HttpException(code ?: -1, base.message.orEmpty())
    }

    /**
     * 微信登录接口（/auth/login/wx/app）
     */
    suspend fun loginWechat(context: Context, params: Map<String, Any>): LoginEntity {
        // Logical path placed in the JSON.
        val url = "/auth/login/wx/app"
        // Logs path and params.
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")

        // Fixed true, so warnings and alerts show.
        val showError = true
        // Fixed false, so the reply is parsed as decrypted.
        val unwrapMember = false
        // Set after a non-decryption key/cert error; forces a new device certificate next pass.
        var forceCertResync = false
        // Set after a decryption failure; forces a new user key pair next pass.
        var forceGenerateUserKey = false
        // One retry per call.
        var retried = false

        while (true) {
            // User pair created when missing or replaced when forced.
            if ((forceGenerateUserKey || KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) &&
                !KeyStoreUtil.generateKeyPair("hck_rsa_user_key", forceGenerateUserKey)
            ) {
                // Generation failure reports the private-key message.
                Api.failKey("本地私钥未找到或解析失败")
            }

            // The device key is needed because the request uses the device-side server key.
            val missingLocalKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null
            // Repair when forced, when the device key is gone, or when the server key is missing.
            if (forceCertResync || missingLocalKey || KeyStoreUtil.getSrvPublicKeyFromPublic() == null) {
                // Replace requested when forced or when the device key is gone.
                val certPrepared = Api.ensureDeviceCert(context, forceCertResync || missingLocalKey)
                if (!certPrepared) {
                    // Message from the pre-repair state.
                    Api.failKey(
                        if (missingLocalKey) {
                            "本地私钥未找到或解析失败"
                        } else {
                            "服务器 PEM 公钥未找到或解析失败"
                        }
                    )
                }
            }

            // Encrypts the request.
            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPublic()
            // The user private key decrypts the reply.
            val localPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            // Both must be present after repair.
            if (srvPublicKey == null || localPrivateKey == null) {
                Api.failKey(
                    if (localPrivateKey == null) {
                        "本地私钥未找到或解析失败"
                    } else {
                        "服务器 PEM 公钥未找到或解析失败"
                    }
                )
            }

            // Params merged next may replace url, time or token.
            val dataMap = mutableMapOf<String, Any?>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            // Params merge.
            dataMap.putAll(params)

            // The user public key is always sent for login.
            val localPublicKeyBase64 = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
            // An empty string counts as missing.
            if (localPublicKeyBase64.isEmpty()) {
                Api.failKey("本地私钥未找到或解析失败")
            }
            // Added after params so it cannot be overridden.
            dataMap["user_pub_key"] = localPublicKeyBase64

            try {
                // The inner try's value is the LoginEntity; its catch always throws, so this
                // return runs only on success.
                return try {
                    val raw = Gson().toJson(dataMap)

                    // Encrypted with the device-side server key.
                    val encrypted = CryptUtil.encryptData(raw, srvPublicKey)
                    val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                    // v01, encrypted device id, ciphertext.
                    val body = "v01$encryptDeviceId$encrypted"
                    Log.d("HTTP_POST_BODY", encryptDeviceId)
                    Log.d("HTTP_POST_BODY", encrypted)
                    Log.d("HTTP_POST_BODY", body)

                    // Login post path on this method's own base.
                    val fullUrl = "https://api.service.example/proxy/app/post/login"
                    val responseText = Api.postText(fullUrl, body)
                    Log.d("ApiRequest", "Response: $responseText")

                    // Envelope parse with explicit type.
                    val response = Gson().fromJson<MyResponseBody<String>>(responseText, object : TypeToken<MyResponseBody<String>>() {}.type)
                    val code = response.code

                    // Null or non-200 codes go to 921.
                    if (code != null && code == 200) {
                        // A 200 without data keeps code 200.
                        val encryptedData = response.data
                            ?: throw HttpException(code, response.message ?: "")
                        // Decrypted with the user private key.
                        var decrypted = CryptUtil.decryptData(encryptedData, localPrivateKey)
                        Log.d("decryptData", decrypted)
                        // unwrapMember is fixed false here.
                        if (unwrapMember) {
                            decrypted = Api.unwrapMemberPayload(decrypted)
                        }
                        // The cast fails inside the try if Gson returns null.
                        Gson().fromJson<Any>(decrypted, object : TypeToken<LoginEntity>() {}.type) as LoginEntity
                    } else {
                        throw HttpException(code ?: -1, response.message ?: "")
                    }
                } catch (e: Exception) {
                    // Cancellation escapes.
                    if (e is CancellationException) {
                        throw e
                    }
                    if (e is HttpException) {
                        when (e.code) {
                            // The five session codes clear the token and username and open login.
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            400500 -> {}
                            else -> {
                                // Warn only with showError and for errors outside the key/cert
                                // class.
                                if (showError && !Api.isKeyCertError(e.code, e.message)) {
                                    SystemUtil.showWarn(context, e.message)
                                }
                            }
                        }
                        // Copy rethrown to the outer catch.
                        throw HttpException(e.code, e.message)
                    }
                    if (Api.isCryptoFailure(e)) {
                        // Fixed decryption message, matched at 957.
                        throw HttpException(400500, "数据解密失败")
                    }
                    // Network text, message, or unknown-error text.
                    val fallback = if (isNetworkException(e)) "网络异常，请稍后重试" else e.message ?: "未知错误"
                    if (showError) {
                        // Alert gated by showError.
                        SystemUtil.alert(context, fallback)
                    }
                    // -1 for non-HTTP failures.
                    throw HttpException(-1, fallback)
                }
            } catch (e: HttpException) {
                // One retry for key/cert errors: regenerate the user key after a decrypt failure, otherwise resync the device cert
                if (retried || !Api.isKeyCertError(e.code, e.message)) {
                    // Second or non-key errors are thrown.
                    throw e
                }
                // The exact message from 944 selects the user-key repair.
                if (e.message == "数据解密失败") {
                    // Next pass replaces the user key pair.
                    forceGenerateUserKey = true
                } else {
                    // Next pass forces a new device certificate.
                    forceCertResync = true
                }
                // Marks the single retry.
                retried = true
            }
        }
    }

    /**
     * 退出登录   /mine/account/logout
     * 使用服务器公钥加密请求、本地私钥解密响应；密钥证书错误时重新生成密钥并重试一次
     */
    suspend fun logout(context: Context): String {
        // Logical path placed in the JSON.
        val url = "/mine/account/logout"
        // Fixed false: no warning or alert, though the five session codes still clear the session
        // and open login.
        val showAlert = false
        // Logout sends no params, so null is logged.
        Log.d("HTTP_POST_SRV_KEY", "url: /mine/account/logout, data: null")
        // One retry per call.
        var retried = false
        // At most two passes.
        while (true) {
            // 是否在请求中附带本地公钥，并对响应做会员包装解包
            var wrapMember = retried
            // A newly generated pair turns wrapMember on so its public key is sent and the reply
            // unwrapped.
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                // Generated without forcing; an existing pair is kept.
                if (!KeyStoreUtil.generateKeyPair("hck_rsa_user_key")) {
                    // Generation failure reports the private-key message.
                    Api.failKey("本地私钥未找到或解析失败")
                }
                // The new pair's public key must travel with this request.
                wrapMember = true
            }
            // The server key comes from the private side and is repaired with
            // refreshUserMemberKey.
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                // A failed refresh reports the server-key message.
                if (!Api.refreshUserMemberKey(context)) {
                    // Server-key message for the failed refresh.
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                // After a server key refresh the user public key is not sent, even right after a
                // new pair; if the retry's cache clear leaves no cached key, the retry ends up
                // with wrapMember false as well.
                wrapMember = false
            }

            // Re-read after any repair.
            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            val localPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            // Private-key message wins when both are absent.
            if (srvPublicKey == null || localPrivateKey == null) {
                Api.failKey(
                    if (localPrivateKey == null) "本地私钥未找到或解析失败"
                    else "服务器 PEM 公钥未找到或解析失败"
                )
            }

            // Only url, time and token; logout has no params.
            val map = mutableMapOf<String, Any?>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            // The same flag decides both sending the public key and unwrapping the reply, keeping
            // the two in step.
            if (wrapMember) {
                val localPublicKeyBase64 = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                // An empty Base64 string is simply not sent.
                if (localPublicKeyBase64.isNotEmpty()) {
                    map["user_pub_key"] = localPublicKeyBase64
                }
            }

            // Success returns; failures go to the catch for mapping and the retry check.
            try {
                val json = Gson().toJson(map)
                val encrypted = CryptUtil.encryptData(json, srvPublicKey)
                val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                // v01, encrypted device id, ciphertext.
                val requestBody = "v01" + encryptDeviceId + encrypted
                Log.d("HTTP_POST_BODY", encryptDeviceId)
                Log.d("HTTP_POST_BODY", encrypted)
                Log.d("HTTP_POST_BODY", requestBody)
                // Private post path on this base.
                val response = Api.postText("https://api.backend.example" + "/proxy/app/post/private", requestBody)

                Log.d("ApiRequest", "Response: $response")
                val type: Type = object : TypeToken<MyResponseBody<String>>() {}.type
                val body = Gson().fromJson<MyResponseBody<String>>(response, type)
                val code = body.code
                // Null or non-200 codes throw at 1036.
                if (code != null && code == 200) {
                    // A 200 without data keeps code 200.
                    val data = body.data ?: throw Api.HttpException(code, body.message ?: "")
                    // Decrypted with the user private key.
                    var decrypted = CryptUtil.decryptData(data, localPrivateKey)
                    Log.d("decryptData", decrypted)
                    // Unwrap only when the public key was sent.
                    if (wrapMember) {
                        decrypted = Api.unwrapMemberPayload(decrypted)
                    }
                    // The decrypted JSON is read as a string value.
                    return Gson().fromJson<Any>(decrypted, object : TypeToken<String>() {}.type) as String
                }
                // -1 stands in for a missing code.
                throw Api.HttpException(code ?: -1, body.message ?: "")
            } catch (e: Exception) {
                // Subjectless when: the first branch rethrows cancellation, so it never becomes an
                // HttpException.
                val error: Api.HttpException = when {
                    e is CancellationException -> throw e
                    e is Api.HttpException -> {
                        when (e.code) {
                            // The five session codes clear the token and username and open login.
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            400500 -> {}
                            else -> if (showAlert && !Api.isKeyCertError(e.code, e.message)) {
                                // Never reached in practice, because showAlert is fixed false.
                                SystemUtil.showWarn(context, e.message)
                            }
                        }
                        // Copy with the same code and message.
                        Api.HttpException(e.code, e.message)
                    }
                    // Crypto faults become 400500.
                    Api.isCryptoFailure(e) -> Api.HttpException(400500, "数据解密失败")
                    else -> {
                        // Network text, message, or unknown-error text.
                        val message = if (isNetworkException(e)) {
                            "网络异常，请稍后重试"
                        } else {
                            e.message ?: "未知错误"
                        }
                        // Alert gated by the fixed false flag.
                        if (showAlert) {
                            SystemUtil.alert(context, message)
                        }
                        // -1 for non-HTTP failures.
                        Api.HttpException(-1, message)
                    }
                }
                // Second or non-key errors are thrown.
                if (retried || !Api.isKeyCertError(error.code, error.message)) {
                    throw error
                }
                // Forces a fresh user pair; its Boolean result is ignored and the loop top checks
                // the key again.
                KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                // Drops the cached server key so the next pass calls refreshUserMemberKey.
                KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                // The next pass starts with wrapMember true.
                retried = true
            }
        }
    }

    /** 注销账号：加密提交 /mine/account/destroy，返回解密后的结果；密钥证书错误时重新生成密钥并重试一次 */
    @Throws(Api.HttpException::class)
    suspend fun destroy(
        context: Context
    ): String {
        // Logical path placed in the JSON.
        val url = "/mine/account/destroy"
        // No params are sent, so null is logged.
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: null")
        // One retry per call.
        var isRetry = false
        // At most two passes.
        while (true) {
            // 重试时附带 user_pub_key
            var includeUserPubKey = isRetry

            // ==================== 1. 准备密钥体系 ====================
            // 1a. 本地私钥不存在时生成新的密钥对，并附带 user_pub_key
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                // Created only when missing; an existing pair is kept.
                val keyReady = KeyStoreUtil.generateKeyPair("hck_rsa_user_key")
                // Generation failure reports the private-key message.
                if (!keyReady) {
                    Api.failKey("本地私钥未找到或解析失败")
                }
                // A new pair's public key must be sent.
                includeUserPubKey = true
            }

            // 1b. 服务器 PEM 公钥不存在时向服务器刷新
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                // Server key repaired from the private side.
                val refreshed = Api.refreshUserMemberKey(context)
                // A failed refresh reports the server-key message.
                if (!refreshed) {
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                // Sending the user key is switched off after a refresh.
                includeUserPubKey = false
            }

            // 1c. 再次读取两把密钥，任一缺失即失败
            val serverPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            // The user private key decrypts the reply.
            val userPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            // Private-key message wins when both are absent.
            if (serverPublicKey == null || userPrivateKey == null) {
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
                // Sent only when the flag is on and the key is non-empty.
                val localPublicKeyBase64 = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                if (localPublicKeyBase64.isNotEmpty()) {
                    requestDataMap["user_pub_key"] = localPublicKeyBase64
                }
            }

            // The try-catch chain yields the failure value; success returns from inside, so every
            // value stored here is an HttpException.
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
                // Logs the three body parts.
                Log.d("HTTP_POST_BODY", deviceId)
                Log.d("HTTP_POST_BODY", encryptedData)
                Log.d("HTTP_POST_BODY", finalContent)

                // ==================== 5. 发送请求 ====================
                val proxyUrlStr = "https://api.service.example" + "/proxy/app/post/private"

                // Private post path on this base.
                val responseData = Api.postText(proxyUrlStr, finalContent)

                // ==================== 6. 响应解密 ====================
                // 打印响应日志
                Log.d("ApiRequest", "Response: $responseData")
                val responseType = object : TypeToken<MyResponseBody<String>>() {}.type
                // Envelope parse with explicit type.
                val responseBody = Gson().fromJson<MyResponseBody<String>>(responseData, responseType)
                val code = responseBody.code

                // Nullable code: a missing code goes to 1178 as -1.
                if (code == 200) {
                    val base64Data = responseBody.data
                    // A 200 without data throws with code 200.
                    if (base64Data != null) {
                        // Decrypted with the user private key.
                        var responseJsonStr = CryptUtil.decryptData(base64Data, userPrivateKey)
                        Log.d("decryptData", responseJsonStr)

                        // Unwrap only when the user key was sent.
                        if (includeUserPubKey) {
                            responseJsonStr = Api.unwrapMemberPayload(responseJsonStr)
                        }

                        // Parsed as a JSON string value.
                        return Gson().fromJson<Any>(responseJsonStr, object : TypeToken<String>() {}.type) as String
                    } else {
                        // Code 200 with the envelope message.
                        throw Api.HttpException(code, responseBody.message ?: "")
                    }
                } else {
                    // -1 stands in for a missing code.
                    throw Api.HttpException(code ?: -1, responseBody.message ?: "")
                }
            } catch (e: CancellationException) {
                // 上层取消直接向上透传，不进入重试/登出流程
                throw e
            } catch (e: Api.HttpException) {
                // Only reached for HttpException; cancellation is caught earlier and other
                // exceptions later.
                when (e.code) {
                    // The five session codes trigger the logout-and-login path.
                    400103, 400503, 502000, 502006, 502012 -> {
                        // 清除本地 token 和用户名并跳转登录
                        CommonUtil.clearToken()
                        CommonUtil.clearUsername()
                        Router.getInstance().navigateToLogin(context)
                    }
                    // 400500 takes no UI action.
                    400500 -> Unit
                    else -> {
                        // 其他错误全局提示（密钥证书错误除外）
                        if (!Api.isKeyCertError(e.code, e.message)) {
                            // No flag gates this warning; key/cert errors stay silent.
                            SystemUtil.showWarn(context, e.message)
                        }
                    }
                }
                // The copy becomes the value of failure.
                Api.HttpException(e.code, e.message)
            } catch (e: Exception) {
                // Other exceptions: crypto faults are silent, everything else alerts.
                if (Api.isCryptoFailure(e)) {
                    Api.HttpException(400500, "数据解密失败")
                } else {
                    // Network text, message, or unknown-error text.
                    val msg = if (isNetworkException(e)) "网络异常，请稍后重试" else e.message ?: "未知错误"
                    // Always alerts for non-HTTP failures.
                    SystemUtil.alert(context, msg)
                    // -1 for non-HTTP failures.
                    Api.HttpException(-1, msg)
                }
            }

            // 首次请求遇到密钥证书错误时重新生成密钥并重试
            if (isRetry || !Api.isKeyCertError(failure.code, failure.message)) {
                // Second or non-key errors are thrown.
                throw failure
            }
            // Forced new user pair; the result is not checked here.
            KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
            // Next pass must refresh the server key.
            KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
            // Next pass starts with includeUserPubKey true.
            isRetry = true
        }
    }

    /**
     * Reads the profile over the private post path with the user key pair. It sends no params of
     * its own. One key/cert error leads to a new key pair, a cleared server key and a second
     * request.
     */
    suspend fun profile(context: Context): ProfileEntity {
        val url = "/mine/profile"
        // Fixed null: the log shows null and the merge at 1258 is skipped.
        val data: Map<String, Any?>? = null
        // Fixed true, so warnings and alerts show.
        val showError = true
        // One retry per call.
        var rsaKeyRetried = false
        // Logs the path and the null data.
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $data")

        // At most two passes.
        while (true) {
            // Starts as the retry flag; the branches below may change it.
            var userKeyIncluded = rsaKeyRetried

            // A missing pair is generated and its public key sent.
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                // Generated without forcing.
                if (!KeyStoreUtil.generateKeyPair("hck_rsa_user_key")) {
                    Api.failKey("本地私钥未找到或解析失败")
                }
                // New pair: send its public key.
                userKeyIncluded = true
            }

            // Server key from the private side.
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                // Refresh failure reports the server-key message.
                if (!Api.refreshUserMemberKey(context)) {
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                // After a refresh the user key is not sent.
                userKeyIncluded = false
            }

            // Re-read after repair.
            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            val localPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            // Private-key message wins when both are absent.
            if (srvPublicKey == null || localPrivateKey == null) {
                Api.failKey(
                    if (localPrivateKey == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败"
                )
            }

            // url, time and token only, since data is null.
            val jsonObject = mutableMapOf<String, Any?>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            // Never true here, as data is fixed null.
            if (data != null) {
                jsonObject.putAll(data)
            }
            // Adds the public key only when the flag is on.
            if (userKeyIncluded) {
                val localPublicKeyBase64 = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                // An empty string is not sent.
                if (!localPublicKeyBase64.isNullOrEmpty()) {
                    jsonObject["user_pub_key"] = localPublicKeyBase64
                }
            }

            // Success returns; failures go to the catch.
            try {
                val requestJson = Gson().toJson(jsonObject)
                val encryptData = CryptUtil.encryptData(requestJson, srvPublicKey)
                val deviceId = DeviceUtil.getEncryptDeviceId(context)
                // v01, encrypted device id, ciphertext.
                val dataStr = "v01${deviceId}${encryptData}"
                Log.d("HTTP_POST_BODY", deviceId)
                Log.d("HTTP_POST_BODY", encryptData)
                Log.d("HTTP_POST_BODY", dataStr)

                val uri = "https://api.service.example" + "/proxy/app/post/private"
                // Private post path on this base.
                val rawResponse = Api.postText(uri, dataStr)
                Log.d("ApiRequest", "Response: $rawResponse")

                // Envelope parse with explicit type.
                val response: MyResponseBody<String> = Gson().fromJson(
                    rawResponse,
                    object : TypeToken<MyResponseBody<String>>() {}.type
                )
                val code = response.code
                // The failure test comes first: a null code throws with -1, any non-200 with its
                // own code.
                if (code == null || code != 200) {
                    throw Api.HttpException(code ?: -1, response.message.orEmpty())
                }

                // A 200 without data throws with code 200.
                val payload = response.data ?: throw Api.HttpException(code, response.message.orEmpty())
                // Decrypted with the user private key.
                var decryptData = CryptUtil.decryptData(payload, localPrivateKey)
                Log.d("decryptData", decryptData)
                // Unwrap only when the user key was sent.
                if (userKeyIncluded) {
                    decryptData = Api.unwrapMemberPayload(decryptData)
                }
                // Parsed as ProfileEntity; null from empty text fails the cast inside the try.
                return Gson().fromJson<Any>(
                    decryptData,
                    object : TypeToken<ProfileEntity>() {}.type
                ) as ProfileEntity
            } catch (e: Exception) {
                // Cancellation escapes.
                if (e is CancellationException) throw e
                // Subjectless when choosing the mapped error.
                val httpError: Api.HttpException = when {
                    e is Api.HttpException -> {
                        when (e.code) {
                            // The five session codes clear the token and username and open login.
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            // 400500 takes no UI action.
                            400500 -> { }
                            else -> {
                                // Warn only with showError and for errors outside the key/cert
                                // class.
                                if (showError && !Api.isKeyCertError(e.code, e.message)) {
                                    SystemUtil.showWarn(context, e.message)
                                }
                            }
                        }
                        // Copy with the same code and message.
                        Api.HttpException(e.code, e.message)
                    }
                    // Crypto faults become 400500.
                    Api.isCryptoFailure(e) -> Api.HttpException(400500, "数据解密失败")
                    else -> {
                        // Network text, message, or unknown-error text.
                        val message = when {
                            isNetworkException(e) -> "网络异常，请稍后重试"
                            else -> e.message ?: "未知错误"
                        }
                        // Alert gated by showError.
                        if (showError) {
                            SystemUtil.alert(context, message)
                        }
                        // -1 for non-HTTP failures.
                        Api.HttpException(-1, message)
                    }
                }

                // Second or non-key errors are thrown.
                if (rsaKeyRetried || !Api.isKeyCertError(httpError.code, httpError.message)) {
                    throw httpError
                }

                // Key or certificate rejected: regenerate the local key pair and retry once.
                KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                // The next pass must refresh the server key.
                KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                // Marks the single retry.
                rsaKeyRetried = true
            }
        }
    }

    /**
     * Logical path for updateAvatar, used in both the log line and the JSON url field.
     */
    private const val URL_UPDATE_AVATAR = "/mine/update/avatar"

    /**
     * Each call makes at most two attempts: a key or certificate error on the first attempt renews the
     * keys and retries once, and any error on the second attempt is thrown.
     */
    // Sends the avatar update encrypted with the server key; retries once with new keys after a key error.
    suspend fun updateAvatar(context: Context, params: Map<String, Any>?): String {
        // Logs path and params.
        Log.d("HTTP_POST_SRV_KEY", "url: $URL_UPDATE_AVATAR, data: $params")
        // False on the first pass and true after key renewal; it also seeds userKeyFlag on each
        // pass.
        var forceRefreshKeys = false

        // At most two passes.
        while (true) {
            // Seeded from the retry state.
            var userKeyFlag = forceRefreshKeys

            // A missing pair is generated.
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                // Generated without forcing.
                val ok = KeyStoreUtil.generateKeyPair("hck_rsa_user_key")
                // Generation failure reports the private-key message.
                if (!ok) Api.failKey("本地私钥未找到或解析失败")
                // New pair: send its public key.
                userKeyFlag = true
            }

            // Server key from the private side.
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                // Refreshed from the server when missing.
                val ok = Api.refreshUserMemberKey(context)
                // Refresh failure reports the server-key message.
                if (!ok) Api.failKey("服务器 PEM 公钥未找到或解析失败")
                // After a refresh the public key is not sent.
                userKeyFlag = false
            }

            // Re-read after repair.
            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            val localPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            // Both keys must be present.
            if (srvPublicKey == null || localPrivateKey == null) {
                // Private-key message wins when both are absent.
                Api.failKey(if (localPrivateKey == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败")
            }

            // url, time and token first.
            val mergedData = mutableMapOf<String, Any?>(
                "url" to URL_UPDATE_AVATAR,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            // Null params is skipped; given entries may replace the three fields.
            params?.let { mergedData.putAll(it) }
            // A freshly generated local key pair is sent along so the server can encrypt the reply
            if (userKeyFlag) {
                // Local public key in Base64.
                val publicKey = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                // An empty string is not sent.
                if (publicKey.isNotEmpty()) {
                    mergedData["user_pub_key"] = publicKey
                }
            }

            // Success returns; failures go to the catch.
            try {
                // Full JSON including the token, used for encryption.
                val jsonStr = Gson().toJson(mergedData)
                // A second JSON without the token is built only for the log; the minus operator
                // returns a new map, so mergedData still carries the token.
                Log.d("httpPost", Gson().toJson(mergedData - "token"))

                // Encrypted with the private-side server key.
                val encryptedData = CryptUtil.encryptData(jsonStr, srvPublicKey)
                val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)

                // v01, encrypted device id, ciphertext.
                val postBody = "v01$encryptDeviceId$encryptedData"
                Log.d("HTTP_POST_BODY", encryptDeviceId)
                Log.d("HTTP_POST_BODY", encryptedData)
                Log.d("HTTP_POST_BODY", postBody)

                // Private post path on this base.
                val finalUrl = "https://uapi.backend.example" + "/proxy/app/post/private"
                val responseStr = Api.postText(finalUrl, postBody)
                Log.d("ApiRequest", "Response: $responseStr")

                val responseType = object : TypeToken<MyResponseBody<String>>() {}.type
                // Envelope parse with explicit type.
                val responseJson: MyResponseBody<String> = Gson().fromJson(responseStr, responseType)

                // A missing code becomes -1 before the test.
                val code = responseJson.code ?: -1
                // Only 200 proceeds to decryption.
                if (code == 200) {
                    val dataStr = responseJson.data
                    // A 200 without data keeps code 200.
                    if (dataStr == null) {
                        throw Api.HttpException(code, responseJson.message.orEmpty())
                    }

                    // Decrypted with the user private key.
                    var dt = CryptUtil.decryptData(dataStr, localPrivateKey)
                    Log.d("decryptData", dt)
                    // Unwrap only when the public key was sent.
                    if (userKeyFlag) {
                        dt = Api.unwrapMemberPayload(dt)
                    }

                    // Parsed as a JSON string value; a null result fails the cast.
                    return Gson().fromJson<String?>(dt, object : TypeToken<String>() {}.type) as String
                } else {
                    // Any non-200 code is thrown with the envelope message.
                    throw Api.HttpException(code, responseJson.message.orEmpty())
                }
            } catch (e: Exception) {
                // Cancellation escapes.
                if (e is CancellationException) throw e
                // 400500 is listed before the session codes; since the values differ, the order of
                // when branches changes nothing.
                val firstErr = when (e) {
                    is Api.HttpException -> {
                        when (e.code) {
                            // 400500 takes no UI action.
                            400500 -> {
                                // No warning for decryption failures
                            }
                            // The five session codes clear the token and username and open login.
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            else -> {
                                // No flag gates this warning; key/cert errors stay silent.
                                if (!Api.isKeyCertError(e.code, e.message)) {
                                    SystemUtil.showWarn(context, e.message)
                                }
                            }
                        }
                        // Copy with the same code and message.
                        Api.HttpException(e.code, e.message)
                    }
                    else -> {
                        // Crypto faults become 400500.
                        if (Api.isCryptoFailure(e)) {
                            Api.HttpException(400500, "数据解密失败")
                        } else {
                            // Network text, message, or unknown-error text.
                            val msg = if (isNetworkException(e)) "网络异常，请稍后重试" else (e.message ?: "未知错误")
                            // Always alerts for non-HTTP failures.
                            SystemUtil.alert(context, msg)
                            // -1 for non-HTTP failures.
                            Api.HttpException(-1, msg)
                        }
                    }
                }

                // Only the first key/cert error triggers renewal and another pass.
                if (!forceRefreshKeys && Api.isKeyCertError(firstErr.code, firstErr.message)) {
                    // Forced new user pair; the result is not checked here.
                    KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                    // The next pass must refresh the server key.
                    KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                    // The loop restarts because nothing after this point exits it.
                    forceRefreshKeys = true
                } else {
                    // Second or non-key errors are thrown.
                    throw firstErr
                }
            }
        }
    }

    // updateUsername is a suspend call that makes sure the RSA keys exist, sends an encrypted
    // username update, decrypts the reply and retries once after regenerating the key pair
    // when the server reports a key or certificate error.
    suspend fun updateUsername(
        context: Context,
        params: Map<String, Any>
    ): String {
        // ── 确保 handlerUrl 正确 ──────────────────────────────────────────
        val handlerUrl = "/mine/update/username"
        // Logs path and params.
        Log.d("HTTP_POST_SRV_KEY", "url: $handlerUrl, data: $params")
        // Fixed true, so warnings and alerts show.
        val showError = true
        // One retry per call.
        var retried = false
        // At most two passes.
        while (true) {
            // Seeded from the retry state.
            var userPubKeyInjected = retried
            // ── 前置 A：确保 RSA 密钥对就绪 ──────────────────────────────────
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                // Generated without forcing.
                val ok = KeyStoreUtil.generateKeyPair("hck_rsa_user_key")
                // Generation failure reports the private-key message.
                if (!ok) Api.failKey("本地私钥未找到或解析失败")
                // 先不 return：本次直接携带 user_pub_key 兜底
                userPubKeyInjected = true
            }

            // ── 前置 B：拉取服务器 PEM 公钥（user/member）────────────────────
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                // Server key refreshed when missing.
                val ok = Api.refreshUserMemberKey(context)
                // Refresh failure reports the server-key message.
                if (!ok) Api.failKey("服务器 PEM 公钥未找到或解析失败")
                userPubKeyInjected = false  // 已拉到服务器公钥，不需要携带本地公钥
            }

            // ── 取密钥（失败立即中断）────────────────────────────────────────
            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            // The user private key decrypts the reply.
            val localUserPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            // Both keys must be present.
            if (srvPublicKey == null || localUserPrivateKey == null) {
                Api.failKey(
                    if (localUserPrivateKey == null) "本地私钥未找到或解析失败"
                    else "服务器 PEM 公钥未找到或解析失败"
                )
            }

            // ── 加密请求体 ────────────────────────────────────────────────────
            val requestParams = mutableMapOf<String, Any?>(
                "url" to handlerUrl,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            // Params may replace url, time or token.
            requestParams.putAll(params)
            // ── 需要时携带本地公钥兜底 ──────────────────────────────────────────
            if(userPubKeyInjected){
                // Public key read only when it is to be sent.
                val localUserPublicKeyBase64 = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                // An empty string is not sent.
                if(localUserPublicKeyBase64.isNotEmpty()){
                    requestParams["user_pub_key"] = localUserPublicKeyBase64
                }
            }
            // Outer try for the retry decision.
            try {
                // Inner try for mapping failures and UI.
                try {
                    // Plain JSON including the token.
                    val json = Gson().toJson(requestParams)

                    // Encrypted with the private-side server key.
                    val encryptedPayload = CryptUtil.encryptData(json, srvPublicKey)
                    // 获取加密后的设备id
                    val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                    // v01, encrypted device id, ciphertext.
                    val finalRequestBody = "v01${encryptDeviceId}${encryptedPayload}"
                    Log.d("HTTP_POST_BODY", encryptDeviceId)
                    Log.d("HTTP_POST_BODY", encryptedPayload)
                    Log.d("HTTP_POST_BODY", finalRequestBody)

                    // ── 发送 ──────────────────────────────────────────────────────────
                    val requestUrl = "https://uapi.service.example" + "/proxy/app/post/private"
                    // Response text or a thrown failure.
                    val result = Api.postText(requestUrl, finalRequestBody)
                    Log.d("ApiRequest", "Response: $result")

                    val type = object : TypeToken<MyResponseBody<String>>() {}.type
                    // Envelope parse with explicit type.
                    val parsedData = Gson().fromJson<MyResponseBody<String>>(result, type)

                    val parsedCode = parsedData.code
                    // Nullable code: null goes to 1554 as -1.
                    if (parsedCode == 200) {
                        // A 200 without data keeps code 200.
                        val encryptData = parsedData.data
                            ?: throw Api.HttpException(parsedCode, parsedData.message ?: "")
                        // Decrypted with the user private key.
                        var decryptData = CryptUtil.decryptData(encryptData, localUserPrivateKey)
                        Log.d("decryptData", decryptData)
                        // 兜底解包（仅携带本地公钥时）
                        if (userPubKeyInjected) {
                            // Unwrap only when the public key was sent.
                            decryptData = Api.unwrapMemberPayload(decryptData)
                        }
                        val dataType = object : TypeToken<String>() {}.type
                        // Parsed as a JSON string value.
                        return Gson().fromJson<Any?>(decryptData, dataType) as String
                    } else {
                        // -1 stands in for a missing code.
                        throw Api.HttpException(parsedCode ?: -1, parsedData.message ?: "")
                    }
                } catch (e: Exception) {
                    // Cancellation escapes both catches.
                    if (e is CancellationException) throw e
                    // HttpException from the envelope checks or helpers.
                    if (e is Api.HttpException) {
                        // 会话失效类错误：清除登录状态并跳转登录
                        when (e.code) {
                            // The five session codes clear the token and username and open login.
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            // 400500 takes no UI action.
                            400500 -> {}
                            else -> {
                                // Warn only with showError and for errors outside the key/cert
                                // class.
                                if (showError && !Api.isKeyCertError(e.code, e.message)) {
                                    SystemUtil.showWarn(context, e.message)
                                }
                            }
                        }
                        // Copy rethrown to the outer catch.
                        throw Api.HttpException(e.code, e.message)
                    }
                    // Crypto faults become 400500.
                    if (Api.isCryptoFailure(e)) {
                        throw Api.HttpException(400500, "数据解密失败")
                    }
                    // Network text, message, or unknown-error text.
                    val message = if (isNetworkException(e)) {
                        "网络异常，请稍后重试"
                    } else {
                        e.message ?: "未知错误"
                    }
                    // Alert gated by showError.
                    if (showError) {
                        SystemUtil.alert(context, message)
                    }
                    // -1 for non-HTTP failures.
                    throw Api.HttpException(-1, message)
                }
            } catch (e: Api.HttpException) {
                // 密钥/证书错误时重新生成密钥对并重试一次
                if (retried || !Api.isKeyCertError(e.code, e.message)) throw e
                // Forced new user pair; the result is not checked here.
                KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                // The next pass must refresh the server key.
                KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                // Marks the single retry.
                retried = true
            }
        }
    }

    /**
     * Binds a member account: prepares the RSA keys, encrypts and posts the
     * payload, and retries once after a key certificate error.
     */
    suspend fun mineBind(context: Context, params: Map<String, Any>?): String {
        // Logical path placed in the JSON.
        val url = "/mine/bind"
        // Logs path and params.
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")
        // One retry per call.
        var retried = false
        // At most two passes.
        while (true) {
            // Seeded from the retry state.
            var shouldUploadLocalPublicKey = retried
            // A missing pair is generated.
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                // Generated without forcing.
                val generated = KeyStoreUtil.generateKeyPair("hck_rsa_user_key")
                // Generation failure reports the private-key message.
                if (!generated) {
                    Api.failKey("本地私钥未找到或解析失败")
                }
                // New pair: its public key is uploaded.
                shouldUploadLocalPublicKey = true
            }
            // Server key from the private side.
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                // Refreshed from the server when missing.
                val fetched = Api.refreshUserMemberKey(context)
                // Refresh failure reports the server-key message.
                if (!fetched) {
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                // After a refresh the local public key is not uploaded.
                shouldUploadLocalPublicKey = false
            }
            // Re-read after repair.
            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            val privateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            // Private-key message wins when both are absent.
            if (srvPublicKey == null || privateKey == null) {
                Api.failKey(
                    if (privateKey == null) "本地私钥未找到或解析失败"
                    else "服务器 PEM 公钥未找到或解析失败"
                )
            }
            // linkedMapOf keeps insertion order, so the JSON lists url, time and token first, then
            // params, then user_pub_key; a params key that overrides one of the first three keeps
            // the earlier position.
            val requestBody = linkedMapOf<String, Any?>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            // Null params is skipped.
            if (params != null) {
                requestBody.putAll(params)
            }
            // Public key added only for a new pair or a retry not undone by a refresh.
            if (shouldUploadLocalPublicKey) {
                // Base64 of the local public key.
                val localPublicKeyBase64 = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                // An empty string is not sent.
                if (localPublicKeyBase64.isNotEmpty()) {
                    requestBody["user_pub_key"] = localPublicKeyBase64
                }
            }
            // Success returns; failures go to the catch.
            try {
                val sendJson = Gson().toJson(requestBody)
                val encryptedData = CryptUtil.encryptData(sendJson, srvPublicKey)
                val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                // v01, encrypted device id, ciphertext.
                val body = "v01" + encryptDeviceId + encryptedData
                Log.d("HTTP_POST_BODY", encryptDeviceId)
                Log.d("HTTP_POST_BODY", encryptedData)
                Log.d("HTTP_POST_BODY", body)

                // Private post path.
                val apiPath = "/proxy/app/post/private"
                // Joined to this method's base.
                val fullUrl = "https://api.service.example" + apiPath
                // 直接使用字符串发送（不解析为 JsonElement）
                val response = Api.postText(fullUrl, body)
                // Logs the raw response.
                Log.d("ApiRequest", "Response: $response")

                val responseType = object : TypeToken<MyResponseBody<String>>() {}.type
                // Envelope parse with explicit type.
                val responseBody: MyResponseBody<String> = Gson().fromJson(response, responseType)
                val code = responseBody.code
                // Failure test first: null becomes -1, other non-200 codes are kept.
                if (code == null || code != 200) {
                    throw HttpException(code ?: -1, responseBody.message ?: "")
                }
                // Ciphertext of the reply.
                val encryptedReply = responseBody.data
                // A 200 without data keeps code 200.
                if (encryptedReply == null) {
                    throw HttpException(code, responseBody.message ?: "")
                }
                // Decrypted with the user private key.
                val decryptedData = CryptUtil.decryptData(encryptedReply, privateKey)
                Log.d("decryptData", decryptedData)
                // Unwrap only when the public key was uploaded.
                val finalDecryptedPayload = if (shouldUploadLocalPublicKey) Api.unwrapMemberPayload(decryptedData) else decryptedData
                // Parsed as a JSON string value; null fails the cast.
                return Gson().fromJson(finalDecryptedPayload, object : TypeToken<String>() {}.type) as String
            } catch (error: Exception) {
                // Cancellation escapes.
                if (error is CancellationException) {
                    throw error
                }
                // Code and message are pulled out once and reused below.
                val resolvedError = if (error is HttpException) {
                    val errCode = error.code
                    val errMessage = error.message
                    when (errCode) {
                        // 400500 takes no UI action.
                        400500 -> Unit
                        // The five session codes clear the token and username and open login.
                        400103, 400503, 502000, 502006, 502012 -> {
                            CommonUtil.clearToken()
                            CommonUtil.clearUsername()
                            Router.getInstance().navigateToLogin(context)
                        }
                        else -> if (!Api.isKeyCertError(errCode, errMessage)) {
                            // No flag gates this warning; key/cert errors stay silent.
                            SystemUtil.showWarn(context, errMessage)
                        }
                    }
                    // Copy with the same code and message.
                    HttpException(errCode, errMessage)
                } else if (Api.isCryptoFailure(error)) {
                    // Crypto faults become 400500.
                    HttpException(400500, "数据解密失败")
                } else {
                    // Network text, message, or unknown-error text.
                    val message = if (isNetworkException(error)) "网络异常，请稍后重试" else (error.message ?: "未知错误")
                    // Always alerts for non-HTTP failures.
                    SystemUtil.alert(context, message)
                    HttpException(-1, message)
                }
                // Second or non-key errors are thrown.
                if (retried || !Api.isKeyCertError(resolvedError.code, resolvedError.message)) {
                    throw resolvedError
                }
                // Regenerate the local key pair, drop the cached server key and retry once.
                KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                // The next pass must refresh the server key.
                KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                // Marks the single retry.
                retried = true
            }
        }
    }

    /**
     * 解绑用户信息。
     *
     * 处理流程：
     * 1) 确保本地与服务器公钥可用，
     * 2) 组装请求并使用加密传输，
     * 3) 根据响应结构完成错误分发与密钥错误重试，
     * 4) 成功后解密响应数据并解析为字符串。
     */
    suspend fun mineUnbind(
        context: Context,
        params: Map<String, Any>? = null
    ): String {
        // One retry per call.
        var attemptedKeyRefresh = false
        // Never reassigned, so warnings and alerts stay enabled.
        var showErrorAlertLocal = true
        // The path is written out here and again at 1751 rather than kept in a local.
        Log.d("HTTP_POST_SRV_KEY", "url: /mine/unbind, data: $params")

        // At most two passes.
        while (true) {
            // 1) 密钥准备
            var includeUserPubKey = attemptedKeyRefresh
            // A missing pair is generated and its public key sent.
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                // Generated without forcing.
                val generated = KeyStoreUtil.generateKeyPair("hck_rsa_user_key")
                // Generation failure reports the private-key message.
                if (!generated) Api.failKey("本地私钥未找到或解析失败")
                // New pair: send its public key.
                includeUserPubKey = true
            }
            // Server key from the private side.
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                // Refreshed when missing.
                val ok = Api.refreshUserMemberKey(context)
                // Refresh failure reports the server-key message.
                if (!ok) Api.failKey("服务器 PEM 公钥未找到或解析失败")
                // 刷新服务器公钥后不再附带用户公钥
                includeUserPubKey = false
            }
            // Re-read after repair.
            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            // The user private key decrypts the reply.
            val userPrivate = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            // Both keys must be present.
            if (srvPublicKey == null || userPrivate == null) {
                // Private-key message wins when both are absent.
                val msg =
                    if (userPrivate == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败"
                // The chosen message goes to failKey.
                Api.failKey(msg)
            }

            // 2) 组装请求数据
            val requestData = mutableMapOf<String, Any?>(
                "url" to "/mine/unbind",
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            // Null params is skipped; given entries may replace the base fields.
            params?.let { requestData.putAll(it) }
            // Public key added only when the flag is on.
            if (includeUserPubKey) {
                // Base64 of the local public key.
                val userPublicKeyBase64 = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                // An empty string is not sent.
                if (userPublicKeyBase64.isNotEmpty()) {
                    requestData["user_pub_key"] = userPublicKeyBase64
                }
            }

            // Success returns; failures go to the catch.
            try {
                // 3) 构造请求体
                val bodyStr = Gson().toJson(requestData)
                // Encrypted with the private-side server key.
                val cipherBase64 = CryptUtil.encryptData(bodyStr, srvPublicKey)
                // Encrypted device id for the body prefix.
                val did = DeviceUtil.getEncryptDeviceId(context)
                // v01, encrypted device id, ciphertext.
                val finalBody = "v01" + did + cipherBase64
                Log.d("HTTP_POST_BODY", did)
                Log.d("HTTP_POST_BODY", cipherBase64)
                Log.d("HTTP_POST_BODY", finalBody)

                // Private post path on this base.
                val url = "https://api.service.example/proxy/app/post/private"

                // 4) 发送请求
                val responseText = Api.postText(url, finalBody)
                // Logs the raw response.
                Log.d("ApiRequest", "Response: $responseText")

                // 5) 解析响应并解密
                val responseType = object : TypeToken<MyResponseBody<String>>() {}.type
                // Envelope parse with explicit type.
                val responseBody = Gson().fromJson<MyResponseBody<String>>(responseText, responseType)
                // Nullable code read once.
                val code = responseBody.code
                // The message is defaulted once and shared by both exceptions below.
                val message = responseBody.message ?: ""
                // Only 200 proceeds.
                if (code != null && code == 200) {

                    // A 200 without data keeps code 200.
                    val encryptedData = responseBody.data ?: throw Api.HttpException(code, message)

                    // Decrypted with the user private key.
                    var raw = CryptUtil.decryptData(encryptedData, userPrivate)
                    Log.d("decryptData", raw)
                    // Unwrap only when the public key was sent.
                    if (includeUserPubKey) {
                        raw = Api.unwrapMemberPayload(raw)
                    }
                    val stringType = object : TypeToken<String>() {}.type
                    // Gson reads the decrypted JSON as a string value.
                    val result: Any? = Gson().fromJson(raw, stringType)
                    // A null result fails this cast inside the try.
                    return result as String
                }

                // -1 stands in for a missing code.
                throw Api.HttpException(code ?: -1, message)
            } catch (e: Exception) {
                // Cancellation escapes.
                if (e is CancellationException) throw e
                // code and msg are vals that Kotlin requires every branch below to assign exactly
                // once.
                val code: Int
                val msg: String
                // Splits HTTP errors from the rest.
                when (e) {
                    is Api.HttpException -> {
                        // Code kept from the server or helper.
                        code = e.code
                        // Message kept as given.
                        msg = e.message
                        when (code) {
                            // The same five session codes as elsewhere, listed in another order.
                            400103, 502000, 400503, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            // 400500 takes no UI action.
                            400500 -> Unit
                            else -> {
                                // Warn only with the flag on and for errors outside the key/cert
                                // class.
                                if (showErrorAlertLocal && !Api.isKeyCertError(code, msg)) {
                                    SystemUtil.showWarn(context, msg)
                                }
                            }
                        }
                    }
                    else -> {
                        // Crypto faults become 400500 silently.
                        if (Api.isCryptoFailure(e)) {
                            code = 400500
                            msg = "数据解密失败"
                        } else {
                            // Other failures carry -1.
                            code = -1
                            // Network text, message, or unknown-error text.
                            msg = if (isNetworkException(e)) "网络异常，请稍后重试" else (e.message ?: "未知错误")
                            // Alert gated by the flag.
                            if (showErrorAlertLocal) {
                                SystemUtil.alert(context, msg)
                            }
                        }
                    }
                }

                // The second pass always rethrows.
                if (attemptedKeyRefresh) {
                    throw  Api.HttpException(code, msg)
                }
                // Non-key errors are rethrown on the first pass.
                if (!Api.isKeyCertError(code, msg)) {
                    throw Api.HttpException(code, msg)
                }

                // Forced new user pair; the result is not checked here.
                KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                // The next pass must refresh the server key.
                KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                // Marks the single retry.
                attemptedKeyRefresh = true
            }
        }
    }

    /**
     * Binds a WeChat account: posts [params] encrypted with the server key and
     * decrypts the reply with the local private key. On a key/certificate error
     * the local key pair is regenerated and the request is retried once.
     */
    @Throws(Api.HttpException::class)
    suspend fun mineBindWechat(context: Context, params: Map<String, Any>): String {
        // Logged before the local path value below; both hold the same literal.
        Log.d("HTTP_POST_SRV_KEY", "url: /mine/bind/wx, data: $params")
        // Logical path placed in the JSON.
        val url = "/mine/bind/wx"
        // Fixed true, so warnings and alerts show.
        val showAlert = true
        // One retry per call.
        var keyRetried = false
        // At most two passes.
        while (true) {
            // Seeded from the retry state.
            var attachUserKey = keyRetried
            // A missing pair is generated.
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                // Generated without forcing.
                if (!KeyStoreUtil.generateKeyPair("hck_rsa_user_key")) {
                    // failKey gets the escaped private-key message used in this method.
                    Api.failKey("\u672c\u5730\u79c1\u94a5\u672a\u627e\u5230\u6216\u89e3\u6790\u5931\u8d25")
                }
                // New pair: attach its public key.
                attachUserKey = true
            }
            // Server key from the private side.
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                // Refreshed when missing.
                if (!Api.refreshUserMemberKey(context)) {
                    // failKey gets the escaped server-key message.
                    Api.failKey("\u670d\u52a1\u5668 PEM \u516c\u94a5\u672a\u627e\u5230\u6216\u89e3\u6790\u5931\u8d25")
                }
                // After a refresh the user key is not attached.
                attachUserKey = false
            }
            // Re-read after repair.
            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            // The user private key decrypts the reply.
            val localPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            // Both keys must be present.
            if (srvPublicKey == null || localPrivateKey == null) {
                // Private-key text wins when both are absent.
                Api.failKey(
                    if (localPrivateKey == null)
                        "\u672c\u5730\u79c1\u94a5\u672a\u627e\u5230\u6216\u89e3\u6790\u5931\u8d25"
                    else
                        "\u670d\u52a1\u5668 PEM \u516c\u94a5\u672a\u627e\u5230\u6216\u89e3\u6790\u5931\u8d25"
                )
            }
            // url, time and token first.
            val payload = mutableMapOf<String, Any?>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            // Params may replace the base fields.
            payload.putAll(params)
            // Attach the public key only when the flag is on.
            if (attachUserKey) {
                // Base64 of the local public key.
                val localPublicKeyBase64 = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                // An empty string is not sent.
                if (localPublicKeyBase64.isNotEmpty()) {
                    payload["user_pub_key"] = localPublicKeyBase64
                }
            }
            // Success returns; failures go to the catch.
            try {
                // Plain JSON including the token.
                val json = Gson().toJson(payload)
                // The !! only asserts a non-null platform-typed string from toJson.
                val encrypted = CryptUtil.encryptData(json!!, srvPublicKey)
                val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                // v01, encrypted device id, ciphertext.
                val body = "v01" + encryptDeviceId + encrypted
                Log.d("HTTP_POST_BODY", encryptDeviceId)
                Log.d("HTTP_POST_BODY", encrypted)
                Log.d("HTTP_POST_BODY", body)
                // Private post path on this base.
                val response = Api.postText("https://api.service.example" + "/proxy/app/post/private", body)
                Log.d("ApiRequest", "Response: $response")
                val type = object : TypeToken<MyResponseBody<String>>() {}.type
                // Envelope parse with explicit type.
                val responseBody: MyResponseBody<String> = Gson().fromJson(response, type)
                val code = responseBody.code
                // Null or non-200 codes go to 1919.
                if (code != null && code == 200) {
                    // A 200 without data keeps code 200.
                    val data = responseBody.data
                        ?: throw Api.HttpException(code, responseBody.message ?: "")
                    // Decrypted with the user private key.
                    var decrypted = CryptUtil.decryptData(data, localPrivateKey)
                    Log.d("decryptData", decrypted)
                    // Unwrap only when the key was attached.
                    if (attachUserKey) {
                        decrypted = Api.unwrapMemberPayload(decrypted)
                    }
                    // Parsed as a JSON string value.
                    return Gson().fromJson<Any>(decrypted, object : TypeToken<String>() {}.type) as String
                }
                // -1 stands in for a missing code.
                throw Api.HttpException(code ?: -1, responseBody.message ?: "")
            } catch (e: Exception) {
                // Inner try whose every path throws; its catch turns the thrown HttpException into
                // the value of error, while the cancellation rethrown at 1923 is not an
                // HttpException and escapes.
                val error: Api.HttpException = try {
                    if (e is CancellationException) {
                        // Cancellation leaves the method here.
                        throw e
                    }
                    // HTTP errors from the envelope checks or helpers.
                    if (e is Api.HttpException) {
                        when (e.code) {
                            // The five session codes clear the token and username and open login.
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            400500 -> {}
                            else -> if (showAlert && !Api.isKeyCertError(e.code, e.message)) {
                                // Warn only with showAlert and for errors outside the key/cert
                                // class.
                                SystemUtil.showWarn(context, e.message)
                            }
                        }
                        // The copy is caught at 1951 and becomes error.
                        throw Api.HttpException(e.code, e.message)
                    }
                    // Crypto faults become 400500.
                    if (Api.isCryptoFailure(e)) {
                        // Thrown with the escaped decryption message.
                        throw Api.HttpException(400500, "\u6570\u636e\u89e3\u5bc6\u5931\u8d25")
                    }
                    // Escaped network text when isNetworkException matches.
                    val message = if (isNetworkException(e)) {
                        "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                    } else {
                        // Otherwise the exception message or the escaped unknown-error text.
                        e.message ?: "\u672a\u77e5\u9519\u8bef"
                    }
                    // Alert gated by showAlert.
                    if (showAlert) {
                        SystemUtil.alert(context, message)
                    }
                    // -1 for non-HTTP failures.
                    throw Api.HttpException(-1, message)
                } catch (httpError: Api.HttpException) {
                    // The caught exception is the expression's value.
                    httpError
                }
                // Second or non-key errors are thrown.
                if (keyRetried || !Api.isKeyCertError(error.code, error.message)) {
                    throw error
                }
                // Forced new user pair; the result is not checked here.
                KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                // The next pass must refresh the server key.
                KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                // Marks the single retry.
                keyRetried = true
            }
        }
    }

    // familyList fetches the family member list over an encrypted request and regenerates the
    // keys once when the server rejects the key certificate.
    @Throws(Api.HttpException::class)
    suspend fun familyList(context: Context): List<FamilyMemberEntity> {
        // Set after one key renewal; blocks a second.
        var autoRetried = false
        // Logical path placed in the JSON.
        val requestUrl = "/mine/family/list"
        // 预先输出一次即将发送的请求体（data 暂时输出占位）
        Log.d("HTTP_POST_SRV_KEY", "url: $requestUrl, data: null")
        // At most two passes.
        while (true) {
            // Alias held in a local; the retry at 2087 uses the same literal directly.
            val userKeyAlias = "hck_rsa_user_key"
            // 自动重试时密钥对已重新生成，需要将公钥放入请求体中
            var sentUserPubKey = autoRetried

            // 确保本地用户密钥对存在且可解析；若不存在则自动生成
            if (KeyStoreUtil.getLocalPrivateKey(userKeyAlias) == null) {
                // Generated without forcing.
                val generated = KeyStoreUtil.generateKeyPair(userKeyAlias)
                // Generation failure leads to failKey.
                if (!generated) {
                    // Private-key message for the failed generation.
                    Api.failKey("本地私钥未找到或解析失败")
                }
                // 首次生成密钥对，将公钥放入请求体中
                sentUserPubKey = true
            }

            // 优先从本地加密存储中获取服务器公钥；若不存在则尝试刷新获取
            var srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            // Missing server key is refreshed from the server.
            if (srvPublicKey == null) {
                // Refresh reports success as a Boolean.
                val ok = Api.refreshUserMemberKey(context)
                // Refresh failure leads to failKey.
                if (!ok) {
                    // Server-key message for the failed refresh.
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                // 刷新服务器公钥后不再上传本地用户公钥
                sentUserPubKey = false
            }
            // Re-read after repair, overwriting the earlier value.
            srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            // The user private key decrypts the reply.
            val userPrivateKey = KeyStoreUtil.getLocalPrivateKey(userKeyAlias)
            // Both keys must be present.
            if (srvPublicKey == null || userPrivateKey == null) {
                // Private-key message wins when both are absent.
                val reason = if (userPrivateKey == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败"
                // The chosen message goes to failKey.
                Api.failKey(reason)
            }

            // 构造请求参数
            val params = mutableMapOf<String, Any>().apply {
                // The map is typed String to Any, so every value put here must be non-null.
                put("url", requestUrl)
                put("time", System.currentTimeMillis())
                // The token goes in without params; this call sends none.
                put("token", CommonUtil.getToken())
            }
            // Public key added only when the flag is on.
            if (sentUserPubKey) {
                // Base64 of the local public key.
                val userPubBase64 = KeyStoreUtil.getLocalPublicKeyBase64(userKeyAlias)
                // An empty string is not sent.
                if (userPubBase64.isNotEmpty()) {
                    // Entry added to the request map.
                    params["user_pub_key"] = userPubBase64
                }
            }
            // Success returns; failures go to the catch.
            try {
                // Plain JSON including the token.
                val jsonParams = Gson().toJson(params)
                // 日志中不输出 token
                Log.d("httpPost", Gson().toJson(params - "token"))
                // 使用服务器公钥对 JSON 参数进行加密
                val encryptedData = CryptUtil.encryptData(jsonParams, srvPublicKey)
                // 对设备ID进行加密处理
                val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                // v01, encrypted device id, ciphertext.
                val finalData = "v01${encryptDeviceId}${encryptedData}"
                // Logs the three body parts.
                Log.d("HTTP_POST_BODY", encryptDeviceId)
                Log.d("HTTP_POST_BODY", encryptedData)
                Log.d("HTTP_POST_BODY", finalData)
                // 发起 POST 请求
                val fullUrl = "https://api.example" + "/proxy/app/post/private"
                // Private post path on this base.
                val responseText = Api.postText(fullUrl, finalData)
                Log.d("ApiRequest", "Response: $responseText")

                // One Gson instance parses both the envelope and the list.
                val gson = Gson()
                // Explicit type so data stays a String.
                val type = object : TypeToken<MyResponseBody<String>>() {}.type
                // Envelope parse.
                val responseBody = gson.fromJson<MyResponseBody<String>>(responseText, type)
                // Nullable code read once.
                val code = responseBody.code
                // Null or non-200 codes go to 2050.
                if (code != null && code == 200) {
                    // A 200 without data keeps code 200.
                    val encryptedResponse = responseBody.data
                        ?: throw Api.HttpException(code, responseBody.message ?: "")
                    // 使用本地用户私钥解密响应数据
                    var decryptedData = CryptUtil.decryptData(encryptedResponse, userPrivateKey)
                    // Logs the decrypted JSON.
                    Log.d("decryptData", decryptedData)
                    // 若当前请求包含 user_pub_key，需先解出 member 数据
                    if (sentUserPubKey) {
                        // Unwrap only when the public key was sent.
                        decryptedData = Api.unwrapMemberPayload(decryptedData)
                    }
                    // 将解密后的 JSON 数据解析为家庭成员列表
                    return gson.fromJson<Any?>(decryptedData, object : TypeToken<List<FamilyMemberEntity>>() {}.type) as List<FamilyMemberEntity>
                } else {
                    // -1 stands in for a missing code.
                    throw Api.HttpException(code ?: -1, responseBody.message ?: "")
                }
            } catch (e: Exception) {
                // 协程取消：必须向上传播
                if (e is CancellationException) throw e
                // 根据异常类型进行不同处理
                val err: Api.HttpException = when (e) {
                    is Api.HttpException -> {
                        // The five session codes clear the token and username and open login.
                        when (e.code) {
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            // 400500 takes no UI action.
                            400500 -> { /* 数据解密失败，不提示 */ }
                            else -> {
                                // No flag gates this warning; key/cert errors stay silent.
                                if (!Api.isKeyCertError(e.code, e.message)) {
                                    SystemUtil.showWarn(context, e.message)
                                }
                            }
                        }
                        // Copy with the same code and message.
                        Api.HttpException(e.code, e.message)
                    }
                    else -> {
                        // 解密异常统一归为数据解密失败
                        if (Api.isCryptoFailure(e)) {
                            // Crypto faults become 400500.
                            Api.HttpException(400500, "数据解密失败")
                        } else {
                            // Network text, message, or unknown-error text.
                            val displayMsg = if (isNetworkException(e)) "网络异常，请稍后重试" else (e.message ?: "未知错误")
                            // Always alerts for non-HTTP failures.
                            SystemUtil.alert(context, displayMsg)
                            // -1 for non-HTTP failures.
                            Api.HttpException(-1, displayMsg)
                        }
                    }
                }

                // 若为密钥相关错误且尚未自动重试：重新生成密钥并重试（仅一次）
                if (!autoRetried && Api.isKeyCertError(err.code, err.message)) {
                    // Forced new user pair; the result is not checked here.
                    KeyStoreUtil.generateKeyPair("hck_rsa_user_key",true)
                    // The next pass must refresh the server key.
                    KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                    // Marks the single retry.
                    autoRetried = true
                    // Explicit continue; without it the throw below would run.
                    continue
                }
                // Second or non-key errors are thrown.
                throw err
            }
        }
    }

    /**
     * Thin wrapper: postPrivateForString with its defaults, so warnings and alerts show and the
     * first attempt may still retry.
     */
    suspend fun familyConfirm(context: Context, params: Map<String, Any>): String {
        // Params are passed straight through to the shared helper.
        return postPrivateForString(context, url = "/mine/family/confirm", params = params)
    }

    /**
     * Private-post flow that retries by calling itself once instead of looping. isRetry both marks
     * the second attempt and starts hasInjectedKeys as true; isSilent suppresses warnings and
     * alerts but not the session-code redirect. The result is the decrypted JSON read as a string.
     */
    private suspend fun postPrivateForString(
        context: Context,
        url: String,
        params: Map<String, Any>? = null,
        isSilent: Boolean = false,
        isRetry: Boolean = false
    ): String {
        // Logged on each attempt, so a retried call logs twice.
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")

        // 是否在请求体中附带本地用户公钥（新生成本地密钥或重试时）
        var hasInjectedKeys = isRetry

        // 刷新本地 RSA keys
        var userPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
        // A missing pair is generated and its public key sent.
        if (userPrivateKey == null) {
            // Generated without forcing.
            val ok = KeyStoreUtil.generateKeyPair("hck_rsa_user_key")
            // Generation failure reports the private-key message.
            if (!ok) Api.failKey("本地私钥未找到或解析失败")
            // New pair: send its public key.
            hasInjectedKeys = true
        }

        // 刷新服务器公钥
        var srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
        // Server key from the private side.
        if (srvPublicKey == null) {
            // Refreshed when missing.
            val ok = Api.refreshUserMemberKey(context)
            // Refresh failure reports the server-key message.
            if (!ok) Api.failKey("服务器 PEM 公钥未找到或解析失败")
            // After a refresh the user key is not sent.
            hasInjectedKeys = false
        }

        // Re-read after repair.
        srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
        // Re-read after repair.
        userPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
        // Both keys must be present.
        if (srvPublicKey == null || userPrivateKey == null) {
            // Private-key message wins when both are absent.
            Api.failKey(if (userPrivateKey == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败")
        }

        // url, time and token first.
        val obj = mutableMapOf<String, Any?>(
            "url" to url,
            "time" to System.currentTimeMillis(),
            "token" to CommonUtil.getToken()
        )
        // Null params is skipped; given entries may replace the base fields.
        if (params != null) obj.putAll(params)
        // Public key added only when the flag is on.
        if (hasInjectedKeys) {
            // Base64 of the local public key.
            val userPubKey = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
            // An empty string is not sent.
            if (userPubKey.isNotEmpty()) obj["user_pub_key"] = userPubKey
        }

        // Success returns; failures go to the catch, which may recurse.
        try {
            // The run block's last expression, finalBody, becomes requestBody.
            val requestBody = run {
                // Plain JSON including the token.
                val plainBodyJson = Gson().toJson(obj)

                // Encrypted with the private-side server key.
                val body = CryptUtil.encryptData(plainBodyJson, srvPublicKey)

                // Encrypted device id for the prefix.
                val deviceId = DeviceUtil.getEncryptDeviceId(context)
                // v01, encrypted device id, ciphertext.
                val finalBody = "v01$deviceId$body"
                Log.d("HTTP_POST_BODY", deviceId)
                Log.d("HTTP_POST_BODY", body)
                Log.d("HTTP_POST_BODY", finalBody)
                // Value of the run block.
                finalBody
            }

            // 构建代理 URL
            val proxyPath = "/proxy/app/post/private"
            // Private post path on this base.
            val fullUrl = "https://gateway.example$proxyPath"

            // 发起请求（纯文本响应）
            val responseText = Api.postText(fullUrl, requestBody)

            // Logs the raw response.
            Log.d("ApiRequest", "Response: $responseText")

            // 解析网关响应体
            val responseBodyObject = Gson().fromJson<MyResponseBody<String>>(
                responseText,
                object : TypeToken<MyResponseBody<String>>() {}.type
            )
            // Nullable code read once.
            val code = responseBodyObject.code
            // Null or non-200 codes go to 2187.
            if (code != null && code == 200) {
                // A 200 without data keeps code 200.
                val cipher = responseBodyObject.data
                    ?: throw Api.HttpException(code, responseBodyObject.message ?: "")
                // Decrypted with the user private key.
                var plainData = CryptUtil.decryptData(cipher, userPrivateKey)
                Log.d("decryptData", plainData)

                // 附带用户公钥时先解包会员负载
                if (hasInjectedKeys) {
                    // Unwrap only when the public key was sent.
                    plainData = Api.unwrapMemberPayload(plainData)
                }
                // Read as a JSON string through the String class.
                return Gson().fromJson(plainData, String::class.java)
            } else {
                // -1 stands in for a missing code.
                throw Api.HttpException(code ?: -1, responseBodyObject.message ?: "")
            }

        }  catch (e: Exception) {
            // Cancellation escapes without recursion.
            if (e is CancellationException) throw e

            // Chooses the mapped error by exception type.
            val err = when (e) {
                is Api.HttpException -> {

                    // Code kept from the server or helper.
                    val code = e.code
                    when (code) {
                        // The five session codes clear the token and username and open login even
                        // when isSilent is set.
                        400103, 400503, 502000, 502006, 502012 -> {
                            CommonUtil.clearToken()
                            CommonUtil.clearUsername()
                            // Router singleton.
                            val router = Router.getInstance()
                            // Opens the login screen.
                            router.navigateToLogin(context)
                        }
                        // 400500 takes no UI action.
                        400500 -> { }
                        else -> {
                            // 非密钥相关错误且未静默时提示
                            if (!isSilent && !Api.isKeyCertError(code, e.message)) {
                                // Warn only when not silent and for errors outside the key/cert
                                // class.
                                SystemUtil.showWarn(context, e.message)
                            }
                        }
                    }
                    // Copy with the same code and message.
                    Api.HttpException(code, e.message)
                }
                else -> {
                    // 将底层加解密异常统一映射为 400500
                    if (Api.isCryptoFailure(e)) Api.HttpException(400500, "数据解密失败")
                    else {
                        // 从其他异常中分出网络问题
                        val msg = if (isNetworkException(e)) "网络异常，请稍后重试" else (e.message ?: "未知错误")
                        // Alert unless silent.
                        if (!isSilent) SystemUtil.alert(context, msg)
                        // -1 for non-HTTP failures.
                        Api.HttpException(-1, msg)
                    }
                }
            }

            // 密钥/证书错误时重建本地密钥、清除服务器公钥并重试一次（仅首次请求）
            if (!isRetry && Api.isKeyCertError(err.code, err.message)) {
                // Forced new user pair; the result is not checked here.
                KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                // The recursive call must refresh the server key.
                KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                // The second attempt runs the whole flow again with isRetry true; its own failure
                // is thrown from the nested call without a further retry.
                return postPrivateForString(
                    context,
                    url,
                    params,
                    isSilent,
                    true
                )
            }

            // Second or non-key errors are thrown.
            throw err
        }
    }

    // region 家庭管理
    // Builds an encrypted POST body, sends it, decrypts the reply, and retries once after
    // regenerating the local key pair when the server reports a key certificate error.
    suspend fun familyDelete(context: Context, params: Map<String, Any?>): String {
        // Logical path placed in the JSON.
        val url = "/mine/family/delete"
        // Logs path and params.
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")
        // Reads the other way from the neighbouring flags: true means the one retry is still
        // available, false means it has been used.
        var autoRetryKeyCert = true
        // At most two passes.
        while (true) {
            // The local public key is sent along once the local key pair has been (re)generated
            var userKeyFlag = !autoRetryKeyCert
            // A missing pair is generated.
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                // Generated without forcing.
                if (!KeyStoreUtil.generateKeyPair("hck_rsa_user_key")) {
                    // Generation failure reports the private-key message.
                    Api.failKey("本地私钥未找到或解析失败")
                }
                // New pair: send its public key.
                userKeyFlag = true
            }
            // Server key from the private side.
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                // Refreshed when missing.
                if (!Api.refreshUserMemberKey(context)) {
                    // Refresh failure reports the server-key message.
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                // After a refresh the user key is not sent.
                userKeyFlag = false
            }
            // Re-read after repair.
            val pubKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            // The user private key decrypts the reply.
            val privKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            // Both keys must be present.
            if (pubKey == null || privKey == null) {
                // Private-key message wins when both are absent.
                Api.failKey(if (privKey == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败")
            }
            // apply merges params after the base fields, so params may replace them.
            val body = mutableMapOf<String, Any?>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            ).apply { putAll(params) }
            // Public key added only when the flag is on.
            if (userKeyFlag) {
                // Base64 of the local public key.
                val localUserPKB64 = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                // An empty string is not sent.
                if (localUserPKB64.isNotEmpty()) body["user_pub_key"] = localUserPKB64
            }
            // The try-catch yields the failure; success returns from inside.
            val ex: HttpException = try {
                // Plain JSON including the token.
                val json = Gson().toJson(body)
                // Encrypted with the private-side server key.
                val encrypted = CryptUtil.encryptData(json, pubKey)
                val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                // v01, encrypted device id, ciphertext.
                val payload = "v01${encryptDeviceId}${encrypted}"
                Log.d("HTTP_POST_BODY", encryptDeviceId)
                Log.d("HTTP_POST_BODY", encrypted)
                Log.d("HTTP_POST_BODY", payload)
                // Private post path on this base.
                val apiUrl = "https://api.app.example" + "/proxy/app/post/private"
                // Response text or a thrown failure.
                val raw = Api.postText(apiUrl, payload)
                Log.d("ApiRequest", "Response: $raw")
                // Envelope parse with explicit type.
                val response = Gson().fromJson<MyResponseBody<String>>(
                    raw,
                    object : TypeToken<MyResponseBody<String>>() {}.type
                )
                // A missing code becomes -1 before the test.
                val code = response.code ?: -1
                // Only 200 proceeds.
                if (code == 200) {
                    // A 200 without data keeps code 200.
                    val data = response.data ?: throw HttpException(code, response.message ?: "")
                    // Decrypted with the user private key.
                    val decryptedRaw = CryptUtil.decryptData(data, privKey)
                    Log.d("decryptData", decryptedRaw)
                    // Unwrap only when the public key was sent.
                    val decrypted = if (userKeyFlag) Api.unwrapMemberPayload(decryptedRaw) else decryptedRaw
                    // Parsed as a JSON string value.
                    return Gson().fromJson<Any?>(decrypted, object : TypeToken<String>() {}.type) as String
                }
                // The envelope code and message are kept.
                throw HttpException(code, response.message ?: "")
            } catch (e: Exception) {
                // Cancellation escapes.
                if (e is CancellationException) throw e
                // The when's value becomes ex.
                when (e) {
                    is HttpException -> {
                        // The five session codes clear the token and username and open login.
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
                            // 400500 takes no UI action.
                            400500 -> { }
                            else -> if (!Api.isKeyCertError(e.code, e.message)) SystemUtil.showWarn(context, e.message)
                        }
                        // Copy with the same code and message.
                        HttpException(e.code, e.message)
                    }
                    else -> {
                        // Crypto faults become 400500.
                        if (Api.isCryptoFailure(e)) {
                            HttpException(400500, "数据解密失败")
                        } else {
                            // Network text, message, or unknown-error text.
                            val msg = if (isNetworkException(e)) "网络异常，请稍后重试" else (e.message ?: "未知错误")
                            // Always alerts for non-HTTP failures.
                            SystemUtil.alert(context, msg)
                            // -1 for non-HTTP failures.
                            HttpException(-1, msg)
                        }
                    }
                }
            }
            // Retry only while the flag is still true and the error is a key/cert one.
            if (autoRetryKeyCert && Api.isKeyCertError(ex.code, ex.message)) {
                // Forced new user pair; the result is not checked here.
                KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                // The next pass must refresh the server key.
                KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                // Uses up the single retry; the next pass starts with userKeyFlag true.
                autoRetryKeyCert = false
                // Restarts the loop.
                continue
            }
            // Second or non-key errors are thrown.
            throw ex
        }
    }
    // endregion

    @Throws(Api.HttpException::class)
    suspend fun familyJoin(context: Context, params: Map<String, Any?>): String {
        // Logical path placed in the JSON.
        val url = "/mine/family/join"
        // Set after one key renewal; blocks a second.
        var regenerated = false
        // Kept across passes, unlike the per-pass flags elsewhere: once set it stays set until a
        // server key refresh clears it.
        var needUserKey = false
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")
        // At most two passes.
        while (true) {
            // 1. 客户端密钥管理
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                // Success of generation is what turns sending the public key on.
                if (KeyStoreUtil.generateKeyPair("hck_rsa_user_key")) {
                    needUserKey = true
                } else {
                    // Generation failure reports the private-key message.
                    Api.failKey("本地私钥未找到或解析失败")
                }
            }

            // 2. 服务器密钥管理
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                // Server key refreshed when missing.
                if (!Api.refreshUserMemberKey(context)) {
                    // Refresh failure reports the server-key message.
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                // After a refresh the user key is not sent.
                needUserKey = false
            }

            // Re-read after repair.
            val srvPub = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            // The user private key decrypts the reply.
            val localPriv = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            // Both keys must be present.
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

            // Public key added only when the flag is on.
            if (needUserKey) {
                // Base64 of the local public key.
                val pubBase64 = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                // An empty string is not sent.
                if (pubBase64.isNotEmpty()) dataMap["user_pub_key"] = pubBase64
            }

            // The try-catch yields the failure; success returns from inside.
            val error = try {
                // Plain JSON including the token.
                val plainText = Gson().toJson(dataMap)
                // Encrypted with the private-side server key.
                val encryptedData = CryptUtil.encryptData(plainText, srvPub)
                // Encrypted device id for the prefix.
                val encDeviceId = DeviceUtil.getEncryptDeviceId(context)

                // v01, encrypted device id, ciphertext.
                val postBody = "v01$encDeviceId$encryptedData"
                Log.d("HTTP_POST_BODY", encDeviceId)
                Log.d("HTTP_POST_BODY", encryptedData)
                Log.d("HTTP_POST_BODY", postBody)

                // 4. 执行网络请求
                val requestUrl = "https://uapi.example/proxy/app/post/private"
                // Private post path on this base.
                val resString = Api.postText(requestUrl, postBody)

                // Logs the raw response.
                Log.d("ApiRequest", "Response: $resString")
                // Envelope parse with explicit type.
                val response = Gson().fromJson<MyResponseBody<String>>(
                    resString,
                    object : TypeToken<MyResponseBody<String>>() {}.type
                )

                // A null code is not 200, so it throws here with -1.
                if (response.code != 200) {
                    throw Api.HttpException(response.code ?: -1, response.message ?: "")
                }

                // 5. 解密响应
                val data = response.data ?: throw Api.HttpException(
                    response.code ?: -1,
                    response.message ?: ""
                )
                // Decrypted with the user private key.
                var decrypted = CryptUtil.decryptData(data, localPriv)
                Log.d("decryptData", decrypted)

                // Unwrap only when the public key was sent.
                if (needUserKey) decrypted = Api.unwrapMemberPayload(decrypted)
                // Read as a JSON string through the String class.
                return Gson().fromJson(decrypted, String::class.java)

            } catch (e: CancellationException) {
                // Cancellation escapes.
                throw e
            } catch (e: Api.HttpException) {
                // 登录/令牌失效错误处理
                if (e.code == 400103 || e.code == 400503 ||
                    e.code == 502006 || e.code == 502012 ||
                    e.code == 502000
                ) {
                    // The five session codes, tested one by one, clear the token and username and
                    // open login.
                    CommonUtil.clearToken()
                    CommonUtil.clearUsername()
                    Router.getInstance().navigateToLogin(context)
                } else if (e.code != 400500) {
                    // 自定义错误
                    if (!Api.isKeyCertError(e.code, e.message)) {
                        // No flag gates this warning; key/cert errors and 400500 stay silent.
                        SystemUtil.showWarn(context, e.message)
                    }
                }
                // Copy with the same code and message.
                Api.HttpException(e.code, e.message)
            } catch (e: Exception) {
                // Crypto faults become 400500.
                if (Api.isCryptoFailure(e)) {
                    Api.HttpException(400500, "数据解密失败")
                } else {
                    // Network text, message, or unknown-error text.
                    val msg = if (isNetworkException(e)) "网络异常，请稍后重试" else e.message ?: "未知错误"
                    // Always alerts for non-HTTP failures.
                    SystemUtil.alert(context, msg)
                    // -1 for non-HTTP failures.
                    Api.HttpException(-1, msg)
                }
            }

            // Second or non-key errors are thrown.
            if (regenerated || !Api.isKeyCertError(error.code, error.message)) {
                throw error
            }
            // 密钥错误重试
            KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
            // The next pass must refresh the server key.
            KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
            // Marks the single retry.
            regenerated = true
            // Asks for the public key on the retry; if the cleared cache forces a refresh, the
            // refresh branch turns it off again.
            needUserKey = true
        }
    }

    // ========================================
    // 接口服务 RSA双密钥
    // ========================================
    suspend fun familyQrcode(context: Context): FamilyCodeEntity {
        // Logical path placed in the JSON.
        val url = "/mine/family/qrcode"
        // No params are sent.
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: null")
        // Counts passes: 0 first, 1 after a key renewal.
        var attempt = 0

        // Runs at most two passes. Pass 0 fails normally; a key or certificate error on pass 0
        // leads to one retry, and any error on pass 1 is rethrown.
        while (true) {
            // 重试或新生成本地密钥时，请求需附带用户公钥
            var includePubKey = attempt > 0

            // Step 1: 确保本地有密钥对
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                // Generated without forcing.
                val ok = KeyStoreUtil.generateKeyPair("hck_rsa_user_key")
                // Generation failure reports the private-key message.
                if (!ok) Api.failKey("本地私钥未找到或解析失败")
                // New pair: send its public key.
                includePubKey = true
            }

            // Step 2: 确保服务器公钥可用
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                // Server key refreshed when missing.
                val ok = Api.refreshUserMemberKey(context)
                // Refresh failure reports the server-key message.
                if (!ok) Api.failKey("服务器 PEM 公钥未找到或解析失败")
                // 刷新服务器公钥后不再附带用户公钥
                includePubKey = false
            }
            // Re-read after repair.
            val srvPublic = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            // The user private key decrypts the reply.
            val localPrivate = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            // Both keys must be present.
            if (srvPublic == null || localPrivate == null) {
                // Private-key message wins when both are absent.
                Api.failKey(
                    if (localPrivate == null) "本地私钥未找到或解析失败"
                    else "服务器 PEM 公钥未找到或解析失败"
                )
            }

            // v01 要求：JSON 请求体，再用服务器公钥执行固定 v01 加密协议。
            val token = CommonUtil.getToken()
            // url, time and token only.
            val payloadMap = mutableMapOf<String, Any?>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to token
            )
            // Public key added only when the flag is on.
            if (includePubKey) {
                // Base64 of the local public key.
                val pub = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                // An empty string is not sent.
                if (pub.isNotEmpty()) payloadMap["user_pub_key"] = pub
            }

            // Outer try for the retry decision.
            try {
                // Inner try for mapping failures and UI.
                try {
                    // Plain JSON including the token.
                    val jsonData = Gson().toJson(payloadMap)

                    // Step 3: v01 固定协议加密 + HTTP POST
                    val encryptData = CryptUtil.encryptData(jsonData, srvPublic)
                    // Encrypted device id for the prefix.
                    val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                    // v01, encrypted device id, ciphertext.
                    val postData = "v01$encryptDeviceId$encryptData"
                    Log.d("HTTP_POST_BODY", encryptDeviceId)
                    Log.d("HTTP_POST_BODY", encryptData)
                    Log.d("HTTP_POST_BODY", postData)

                    // Step 4: 发送请求 + 解析原始响应
                    val rawRes = Api.postText("https://api.service.example/proxy/app/post/private", postData)
                    // Logs the raw response.
                    Log.d("ApiRequest", "Response: $rawRes")

                    // Envelope parse with explicit type.
                    val adapterRaw = Gson().fromJson<MyResponseBody<String>>(
                        rawRes,
                        object : TypeToken<MyResponseBody<String>>() {}.type
                    )

                    // Step 5: code + data 校验
                    val errorCode = adapterRaw.code
                    // A null code is not 200 and throws with -1.
                    if (errorCode != 200) throw Api.HttpException(errorCode ?: -1, adapterRaw.message ?: "")
                    // errorCode is 200 at this point, so the exception carries 200.
                    val dataRaw = adapterRaw.data ?: throw Api.HttpException(errorCode ?: 200, adapterRaw.message ?: "")

                    // 解密响应内容
                    var jsonContent = CryptUtil.decryptData(dataRaw, localPrivate)
                    // Logs the decrypted JSON.
                    Log.d("decryptData", jsonContent)

                    // 附带用户公钥时，响应需先去掉包装
                    if (includePubKey) jsonContent = Api.unwrapMemberPayload(jsonContent)

                    // Gson infers the result type from the method's return type through the token;
                    // no explicit cast is written.
                    return Gson().fromJson(jsonContent, object : TypeToken<FamilyCodeEntity>() {}.type)

                } catch (e: CancellationException) {
                    // Cancellation escapes both catches.
                    throw e

                } catch (e: Api.HttpException) {
                    // HTTP errors from the envelope checks or helpers.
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
                                // No flag gates this warning; key/cert errors stay silent.
                                SystemUtil.showWarn(context, e.message)
                            }
                        }
                    }
                    // Copy rethrown to the outer catch.
                    throw Api.HttpException(e.code, e.message)
                } catch (e: Exception) {
                    // Crypto faults become 400500 and skip the alert.
                    if (Api.isCryptoFailure(e)) throw Api.HttpException(400500, "数据解密失败")
                    // Network text, message, or unknown-error text.
                    val errorMessage = when {
                        isNetworkException(e) -> "网络异常，请稍后重试"
                        else -> e.message ?: "未知错误"
                    }
                    // Always alerts for non-HTTP failures.
                    SystemUtil.alert(context, errorMessage)
                    // -1 for non-HTTP failures.
                    throw Api.HttpException(-1, errorMessage)
                }
            } catch (e: Api.HttpException) {
                // 已重试或非证书类错误直接抛出
                if (attempt > 0 || !Api.isKeyCertError(e.code, e.message)) {
                    // Second or non-key errors are thrown.
                    throw e
                }
                // 证书类错误，重新生成密钥后重试
                KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                // The next pass must refresh the server key.
                KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                // Moves to pass 1, which starts with includePubKey true.
                attempt++
            }
        }
    }

    /**
     * Asks the backend whether adding a family member is allowed and returns its Boolean answer.
     * Uses the user key pair over the private post path, with one retry after renewing the keys.
     */
    suspend fun familyMemberAddAuth(context: Context): Boolean {
        // Logical path placed in the JSON.
        val url = "/mine/family/member/add/auth"
        // No params are sent.
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: null")

        // Set after one key renewal; blocks a second.
        var regenerateTriedForCert = false
        // At most two passes.
        while (true) {
            // 每次进入请求前都确保“私钥存在 + 服务器公钥存在”
            var userKeyRegenerated = regenerateTriedForCert
            // A missing pair is generated.
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                // Holds generateKeyPair's result, so it is true exactly when a new pair was made.
                userKeyRegenerated = KeyStoreUtil.generateKeyPair("hck_rsa_user_key")
                // A false result reports the private-key message.
                if (!userKeyRegenerated) Api.failKey("本地私钥未找到或解析失败")
            }

            // Server key from the private side.
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                // Refreshed when missing.
                if (!Api.refreshUserMemberKey(context)) {
                    // Refresh failure reports the server-key message.
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                // After a refresh the user key is not sent.
                userKeyRegenerated = false
            }

            // Re-read after repair.
            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            // The user private key decrypts the reply.
            val localPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")

            // Both keys must be present.
            if (srvPublicKey == null || localPrivateKey == null) {
                // Private-key message wins when both are absent.
                Api.failKey(if (localPrivateKey == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败")
            }

            // url, time and token only.
            val data: MutableMap<String, Any?> = mutableMapOf(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken(),
            )

            // Public key added only when the flag is on.
            if (userKeyRegenerated) {
                // Base64 of the local public key.
                val userPublicKeyBase64 = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                // An empty string is not sent.
                if (userPublicKeyBase64.isNotEmpty()) {
                    data["user_pub_key"] = userPublicKeyBase64
                }
            }

            // Success returns; failures go to the catch.
            try {
                // Plain JSON including the token.
                val json = Gson().toJson(data)
                // Encrypted with the private-side server key.
                val encryptData = CryptUtil.encryptData(json, srvPublicKey)
                // Encrypted device id for the prefix.
                val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                // v01, encrypted device id, ciphertext.
                val requestParam = "v01" + encryptDeviceId + encryptData
                Log.d("HTTP_POST_BODY", encryptDeviceId)
                Log.d("HTTP_POST_BODY", encryptData)
                Log.d("HTTP_POST_BODY", requestParam)

                // Base for this method.
                val proxyBaseUrl = "https://api.app.example"
                // Private post path.
                val postUrl = proxyBaseUrl + "/proxy/app/post/private"
                // Response text or a thrown failure.
                val response = Api.postText(postUrl, requestParam)
                Log.d("ApiRequest", "Response: $response")

                // Explicit type so data stays a String.
                val type = object : TypeToken<MyResponseBody<String>>() {}.type
                // Envelope parse.
                val responseBody: MyResponseBody<String> = Gson().fromJson(response, type)

                // Nullable code read once.
                val code = responseBody.code
                // Failure test first: null becomes -1.
                if (code == null || code != 200) {
                    throw Api.HttpException(code ?: -1, responseBody.message ?: "")
                }

                // A 200 without data keeps code 200.
                val encryptedData = responseBody.data ?: throw Api.HttpException(code, responseBody.message ?: "")
                // Decrypted with the user private key.
                var decryptedData = CryptUtil.decryptData(encryptedData, localPrivateKey)
                Log.d("decryptData", decryptedData)

                // Unwrap only when the public key was sent.
                if (userKeyRegenerated) {
                    decryptedData = Api.unwrapMemberPayload(decryptedData)
                }

                // The decrypted JSON must be a boolean literal such as true; a null result fails
                // the cast.
                return Gson().fromJson<Any?>(decryptedData, object : TypeToken<Boolean>() {}.type) as Boolean
            } catch (e: Exception) {
                // 协程取消异常不应该被捕获处理，必须重新抛出
                if (e is CancellationException) {
                    // Cancellation escapes.
                    throw e
                }

                // The when's value becomes mapped.
                val mapped = when (e) {
                    is Api.HttpException -> {
                        when (e.code) {
                            400103,
                            400503,
                            502000,
                            502006,
                            502012 -> {
                                // The five session codes clear the token and username and open
                                // login.
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            // 400500 takes no UI action.
                            400500 -> {
                                // do nothing
                            }
                            else -> {
                                // Key/cert errors stay silent because they may be retried.
                                val isKeyCertError = Api.isKeyCertError(e.code, e.message)
                                // No flag gates this warning.
                                if (!isKeyCertError) SystemUtil.showWarn(context, e.message)
                            }
                        }
                        // Copy with the same code and message.
                        Api.HttpException(e.code, e.message)
                    }
                    else -> {
                        // Crypto faults become 400500.
                        if (Api.isCryptoFailure(e)) {
                            Api.HttpException(400500, "数据解密失败")
                        } else {
                            // Network text, message, or unknown-error text.
                            val errorMsg = when {
                                isNetworkException(e) -> "网络异常，请稍后重试"
                                else -> e.message ?: "未知错误"
                            }
                            // Always alerts for non-HTTP failures.
                            SystemUtil.alert(context, errorMsg)
                            // -1 for non-HTTP failures.
                            Api.HttpException(-1, errorMsg)
                        }
                    }
                }

                // 仅允许重试一次
                if (regenerateTriedForCert) {
                    // The second pass always rethrows.
                    throw mapped
                }

                // First-pass check for the retry class.
                val isKeyCertError = Api.isKeyCertError(mapped.code, mapped.message)
                // Non-key errors are rethrown.
                if (!isKeyCertError) throw mapped

                // 证书/密钥相关错误：重建用户密钥
                KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                // The next pass must refresh the server key.
                KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                // Marks the single retry.
                regenerateTriedForCert = true
            }
        }
    }

    // Loads the feedback list: makes sure the key pairs exist, sends the encrypted POST,
    // decrypts the reply and maps failures to errors. A key/cert error is retried once
    // with a freshly generated user key pair.
    @Throws(Api.HttpException::class)
    suspend fun feedbackList(context: Context): List<FeedbackEntity> {
        // Logical path placed in the JSON.
        val url = "/mine/feedback/list"
        // No params are sent.
        Log.d("HTTP_POST_SRV_KEY", "url: /mine/feedback/list, data: null")

        // One retry per call.
        var retried = false
        // At most two passes.
        while (true) {
            // After a key reset the new user public key has to be sent along
            var hasUserPublicKey = retried
            // A missing pair is generated.
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                // Generated without forcing.
                if (!KeyStoreUtil.generateKeyPair("hck_rsa_user_key")) {
                    // Generation failure reports the private-key message.
                    Api.failKey("本地私钥未找到或解析失败")
                }
                // New pair: send its public key.
                hasUserPublicKey = true
            }

            // Server key from the private side.
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                // Refreshed when missing.
                if (!Api.refreshUserMemberKey(context)) {
                    // Refresh failure reports the server-key message.
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                // After a refresh the user key is not sent.
                hasUserPublicKey = false
            }

            // Re-read after repair.
            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            // The user private key decrypts the reply.
            val userPrivate = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            // Both keys must be present.
            if (srvPublicKey == null || userPrivate == null) {
                // Private-key message wins when both are absent.
                Api.failKey(
                    if (userPrivate == null) "本地私钥未找到或解析失败"
                    else "服务器 PEM 公钥未找到或解析失败",
                )
            }

            // buildMap yields a read-only map; user_pub_key is added inside the builder only when
            // the flag is on and the key is non-empty.
            val payload = buildMap<String, Any?> {
                put("url", url)
                put("time", System.currentTimeMillis())
                put("token", CommonUtil.getToken())
                if (hasUserPublicKey) {
                    val publicKey = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                    if (publicKey.isNotEmpty()) {
                        put("user_pub_key", publicKey)
                    }
                }
            }

            // The try-catch yields the failure; success returns from inside.
            val error: Api.HttpException = try {
                // Plain JSON including the token.
                val json = Gson().toJson(payload)
                // Encrypted with the private-side server key.
                val encrypted = CryptUtil.encryptData(json, srvPublicKey)
                // Encrypted device id for the prefix.
                val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                // v01, encrypted device id, ciphertext.
                val body = "v01$encryptDeviceId$encrypted"
                Log.d("HTTP_POST_BODY", encryptDeviceId)
                Log.d("HTTP_POST_BODY", encrypted)
                Log.d("HTTP_POST_BODY", body)

                // Private post path on this base.
                val rawBody = Api.postText("https://backend.example" + "/proxy/app/post/private", body)
                // Logs the raw response.
                Log.d("ApiRequest", "Response: $rawBody")
                // Envelope parse with explicit type.
                val response = Gson().fromJson<MyResponseBody<String>>(
                    rawBody,
                    object : TypeToken<MyResponseBody<String>>() {}.type,
                )

                // Nullable code read once.
                val code = response.code
                // A null code fails this test and throws with -1 at 2802.
                if (code == 200) {
                    // A 200 without data keeps code 200.
                    val encryptedData = response.data
                        ?: throw Api.HttpException(code, response.message ?: "")
                    // Decrypted with the user private key.
                    var decrypted = CryptUtil.decryptData(encryptedData, userPrivate)
                    Log.d("decryptData", decrypted)
                    // Unwrap only when the public key was sent.
                    if (hasUserPublicKey) {
                        decrypted = Api.unwrapMemberPayload(decrypted)
                    }
                    // Parsed as a list of FeedbackEntity.
                    val resultData: Any? = Gson().fromJson(
                        decrypted,
                        object : TypeToken<List<FeedbackEntity>>() {}.type,
                    )
                    // The suppression covers the unchecked generic cast below.
                    @Suppress("UNCHECKED_CAST")
                    return resultData as List<FeedbackEntity>
                }
                // -1 stands in for a missing code.
                throw Api.HttpException(code ?: -1, response.message ?: "")
            } catch (error: CancellationException) {
                // Cancellation escapes.
                throw error
            } catch (error: Api.HttpException) {
                // HTTP errors from the envelope checks or helpers.
                when (error.code) {
                    400103, 400503, 502000, 502006, 502012 -> {
                        CommonUtil.clearToken()
                        CommonUtil.clearUsername()
                        // Reaches the router through its instance property rather than
                        // getInstance.
                        Router.instance.navigateToLogin(context)
                    }
                    // 400500 takes no UI action.
                    400500 -> Unit
                    else -> {
                        // No flag gates this warning; key/cert errors stay silent.
                        if (!Api.isKeyCertError(error.code, error.message)) {
                            SystemUtil.showWarn(context, error.message)
                        }
                    }
                }
                // Copy becomes the value of error.
                Api.HttpException(error.code, error.message)
            } catch (error: Exception) {
                // Other exceptions: crypto faults are silent, the rest alert.
                if (Api.isCryptoFailure(error)) {
                    Api.HttpException(400500, "数据解密失败")
                } else {
                    // Network text, message, or unknown-error text.
                    val userMessage = if (isNetworkException(error)) {
                        "网络异常，请稍后重试"
                    } else {
                        error.message ?: "未知错误"
                    }
                    // Always alerts for non-HTTP failures.
                    SystemUtil.alert(context, userMessage)
                    // -1 for non-HTTP failures.
                    Api.HttpException(-1, userMessage)
                }
            }

            // Second or non-key errors are thrown.
            if (retried || !Api.isKeyCertError(error.code, error.message)) {
                throw error
            }
            // Forced new user pair; the result is not checked here.
            KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
            // The next pass must refresh the server key.
            KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
            // Marks the single retry.
            retried = true
        }
    }

    /**
     * Saves feedback through the private post path with the user key pair; one key/cert error
     * renews the keys and sends again.
     */
    @Throws(Api.HttpException::class)
    suspend fun feedbackSave(context: Context, params: Map<String, Any>?): String {
        // Logical path placed in the JSON.
        val url = "/mine/feedback/save"
        // Logs path and params.
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")
        // Used as a 0/1 flag: 0 on the first pass, 1 after renewal.
        var keyCertRetried = 0
        // At most two passes.
        while (true) {
            // Seeded from the retry state; decides both sending the public key and unwrapping.
            var isMember = keyCertRetried > 0
            // Alias held in a local for the key calls below.
            val userKey = "hck_rsa_user_key"
            // A missing pair is generated.
            if (KeyStoreUtil.getLocalPrivateKey(userKey) == null) {
                // Generated without forcing.
                if (!KeyStoreUtil.generateKeyPair(userKey)) {
                    // Generation failure reports the private-key message.
                    Api.failKey("本地私钥未找到或解析失败")
                }
                // New pair: send its public key.
                isMember = true
            }
            // Server key from the private side.
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                // Refreshed when missing.
                if (!Api.refreshUserMemberKey(context)) {
                    // Refresh failure reports the server-key message.
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                // The refreshed server key does not need the local public key in the payload
                isMember = false
            }
            // Re-read after repair.
            val publicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            // The user private key decrypts the reply.
            val privateKey = KeyStoreUtil.getLocalPrivateKey(userKey)
            // Both keys must be present.
            if (publicKey == null || privateKey == null) {
                // Private-key message wins when both are absent.
                Api.failKey(if (privateKey == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败")
            }
            // url, time and token first.
            val baseParams: MutableMap<String, Any?> = mutableMapOf(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            // Null params is skipped; given entries may replace the base fields.
            if (params != null) {
                baseParams.putAll(params)
            }
            // Public key added only when the flag is on.
            if (isMember) {
                // Base64 of the local public key.
                val key = KeyStoreUtil.getLocalPublicKeyBase64(userKey)
                // An empty string is not sent.
                if (key.isNotEmpty()) {
                    baseParams["user_pub_key"] = key
                }
            }
            // Outer try for the retry decision.
            try {
                // Inner try for mapping failures and UI.
                try {
                    // Gson for the request JSON.
                    val gson = Gson()
                    // Plain JSON including the token.
                    val json = gson.toJson(baseParams)
                    // Encrypted with the private-side server key.
                    val enc = CryptUtil.encryptData(json, publicKey)
                    // Encrypted device id for the prefix.
                    val deviceId = DeviceUtil.getEncryptDeviceId(context)
                    // v01, encrypted device id, ciphertext.
                    val full = "v01$deviceId$enc"
                    Log.d("HTTP_POST_BODY", deviceId)
                    Log.d("HTTP_POST_BODY", enc)
                    Log.d("HTTP_POST_BODY", full)
                    // Base for this method.
                    val baseUrl = "https://uapi.app-backend.example"
                    // Private post path.
                    val text = Api.postText("$baseUrl/proxy/app/post/private", full)
                    // Logs the raw response.
                    Log.d("ApiRequest", "Response: $text")
                    // Explicit type so data stays a String.
                    val mt: Type = object : TypeToken<MyResponseBody<String>>() {}.type
                    // Envelope parse.
                    val body = Gson().fromJson<MyResponseBody<String>>(text, mt)
                    // Nullable code read once.
                    val code = body.code
                    // Null or non-200 codes go to 2909.
                    if (code != null && code == 200) {
                        // A 200 without data keeps code 200.
                        val encryptedData = body.data
                            ?: throw Api.HttpException(code, body.message ?: "")
                        // Decrypted with the user private key.
                        val raw = CryptUtil.decryptData(encryptedData, privateKey)
                        Log.d("decryptData", raw)
                        // Unwrap only when the public key was sent.
                        val decoded = if (isMember) Api.unwrapMemberPayload(raw) else raw
                        // Parsed as a JSON string value.
                        val result: Any? = Gson().fromJson(decoded, object : TypeToken<String>() {}.type)
                        // A null result fails this cast.
                        return result as String
                    }
                    // Empty text stands in for a missing message.
                    val msg = body.message ?: ""
                    // -1 stands in for a missing code.
                    throw Api.HttpException(code ?: -1, msg)
                } catch (cancel: CancellationException) {
                    // Cancellation escapes both catches.
                    throw cancel
                } catch (http: Api.HttpException) {
                    // HTTP errors from the envelope checks or helpers.
                    when (http.code) {
                        400103, 400503, 502000, 502006, 502012 -> {
                            CommonUtil.clearToken()
                            CommonUtil.clearUsername()
                            Router.getInstance().navigateToLogin(context)
                        }
                        400500 -> {}
                        else -> {
                            // Key/cert errors stay silent; no flag gates this warning.
                            if (!Api.isKeyCertError(http.code, http.message)) {
                                SystemUtil.showWarn(context, http.message)
                            }
                        }
                    }
                    // Copy rethrown to the outer catch.
                    throw Api.HttpException(http.code, http.message)
                } catch (ex: Exception) {
                    // The first branch of this if throws, so msg only ever holds network or
                    // message text.
                    val msg: String = if (Api.isCryptoFailure(ex)) {
                        throw Api.HttpException(400500, "数据解密失败")
                    } else if (isNetworkException(ex)) {
                        "网络异常，请稍后重试"
                    } else {
                        ex.message ?: "未知错误"
                    }
                    // Always alerts for non-HTTP, non-crypto failures.
                    SystemUtil.alert(context, msg)
                    // -1 for non-HTTP failures.
                    throw Api.HttpException(-1, msg)
                }
            } catch (http: Api.HttpException) {
                // On a key/certificate error, regenerate the key pair once and retry
                if (keyCertRetried != 0 || !Api.isKeyCertError(http.code, http.message)) {
                    // Second or non-key errors are thrown.
                    throw http
                }
                // Forced new user pair; the result is not checked here.
                KeyStoreUtil.generateKeyPair(userKey, true)
                // The next pass must refresh the server key.
                KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                // Marks the single retry.
                keyCertRetried = 1
            }
        }
    }

    /**
     * Posts an encrypted request for a single CMS entry to the public proxy endpoint and
     * decrypts the reply. A key or certificate error leads to one retry with a renewed
     * device certificate.
     */
    suspend fun cmsInfoSingle(context: Context, params: Map<String, Any>?): CmsEntity {
        // 0 on the first pass; the do-while ends once it passes 1.
        var isRepeat = 0
        // Fixed true, so warnings and alerts show.
        val onSystemError = true
        // Fixed false, so no unwrap.
        val unwrapMember = false
        // Logs path and params.
        Log.d("HTTP_POST_SRV_KEY", "url: /opt/cms/info/single, data: $params")
        // The loop condition allows passes 0 and 1 only.
        do {
            // Decides whether ensureDeviceCert must replace the certificate.
            var needsNew = false
            // Every retry forces replacement.
            if (isRepeat > 0) {
                needsNew = true
            } else if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null) {
                // A missing device private key also forces it.
                needsNew = true
            }
            // Both keys ready: the empty branch skips repair.
            if (!needsNew && KeyStoreUtil.getSrvPublicKeyFromPublic() != null) {
                // both keys are ready
            } else if (!Api.ensureDeviceCert(context, needsNew)) {
                // A failed repair reports a message chosen from the state after the attempt.
                val message = if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null) {
                    "本地私钥未找到或解析失败"
                } else {
                    "服务器 PEM 公钥未找到或解析失败"
                }
                // The chosen message goes to failKey.
                Api.failKey(message)
            }
            // Re-read after repair.
            val srvKey = KeyStoreUtil.getSrvPublicKeyFromPublic()
            // Device private key that decrypts the reply.
            val localKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key")
            // Both keys must be present.
            if (srvKey == null || localKey == null) {
                // Private-key message wins when both are absent.
                val message = if (localKey == null) {
                    "本地私钥未找到或解析失败"
                } else {
                    "服务器 PEM 公钥未找到或解析失败"
                }
                // The chosen message goes to failKey.
                Api.failKey(message)
            }
            // Logical path placed in the JSON.
            val uri = "/opt/cms/info/single"
            // Insertion-ordered map: url, time, token, then params.
            val rsaData = LinkedHashMap<String, Any?>()
            rsaData["url"] = uri
            rsaData["time"] = System.currentTimeMillis()
            rsaData["token"] = CommonUtil.getToken()
            // Null params is skipped; given entries may replace the base fields.
            if (params != null) {
                rsaData.putAll(params)
            }
            // Success returns; failures go to the catches below.
            try {
                // Plain JSON including the token.
                val requestJson = Gson().toJson(rsaData)
                // Encrypted with the public-side server key.
                val srvEncryptBody = CryptUtil.encryptData(requestJson, srvKey)
                // Encrypted device id for the prefix.
                val deviceIdEnc = DeviceUtil.getEncryptDeviceId(context)
                // v01, encrypted device id, ciphertext.
                val requestBody = "v01" + deviceIdEnc + srvEncryptBody
                Log.d("HTTP_POST_BODY", deviceIdEnc)
                Log.d("HTTP_POST_BODY", srvEncryptBody)
                Log.d("HTTP_POST_BODY", requestBody)
                // Public post path on this base.
                val responseBodyStr = Api.postText("https://api.service.example" + "/proxy/app/post/public", requestBody)
                // Logs the raw response.
                Log.d("ApiRequest", "Response: $responseBodyStr")
                // Written with fully qualified names and an explicit cast, with the same effect as
                // the imported types.
                val responseBody = Gson().fromJson(
                    responseBodyStr, object : com.google.gson.reflect.TypeToken<MyResponseBody<String>>() {}.type
                ) as com.welvonix.app.entity.MyResponseBody<String>
                // Nullable code read once.
                val code = responseBody.code
                // A null code goes to 3019 as -1.
                if (code == 200) {
                    // A 200 without data keeps code 200.
                    val responseDataEnc = responseBody.data
                        ?: throw Api.HttpException(code, responseBody.message ?: "")
                    // Decrypted with the device private key.
                    val decryptedData = CryptUtil.decryptData(responseDataEnc as String, localKey)
                    // Logs the decrypted JSON.
                    Log.d("decryptData", decryptedData)
                    // unwrapMember is fixed false here.
                    val plain = if (unwrapMember) Api.unwrapMemberPayload(decryptedData) else decryptedData
                    // Parsed as CmsEntity; null fails the cast.
                    return Gson().fromJson<Any>(
                        plain, object : TypeToken<CmsEntity>() {}.type
                    ) as CmsEntity
                }
                // -1 stands in for a missing code.
                throw Api.HttpException(code ?: -1, responseBody.message ?: "")
            } catch (e: CancellationException) {
                // Cancellation escapes.
                throw e
            } catch (e: Exception) {
                // The when's value becomes mappedError.
                val mappedError = when (e) {
                    is Api.HttpException -> {
                        when (e.code) {
                            // 400500 takes no UI action.
                            400500 -> {}
                            // The five session codes clear the token and username and open login.
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            else -> {
                                // Warn only with the flag on and for errors outside the key/cert
                                // class.
                                if (onSystemError && !Api.isKeyCertError(e.code, e.message)) {
                                    SystemUtil.showWarn(context, e.message)
                                }
                            }
                        }
                        // Copy with the same code and message.
                        Api.HttpException(e.code, e.message)
                    }
                    else -> {
                        // Crypto faults become 400500.
                        if (Api.isCryptoFailure(e)) {
                            Api.HttpException(400500, "数据解密失败")
                        } else {
                            // Network text, message, or unknown-error text.
                            val msg = if (isNetworkException(e)) "网络异常，请稍后重试" else (e.message ?: "未知错误")
                            // Alert gated by the fixed flag.
                            if (onSystemError) {
                                SystemUtil.alert(context, msg)
                            }
                            // -1 for non-HTTP failures.
                            Api.HttpException(-1, msg)
                        }
                    }
                }
                // Only a first-pass key/cert error falls through to isRepeat++ and another pass.
                if (isRepeat > 0 || !Api.isKeyCertError(mappedError.code, mappedError.message)) {
                    throw mappedError
                }
            }
            // Moves to pass 1, which forces a certificate replacement.
            isRepeat++
        } while (isRepeat <= 1)
        // Reached only if the loop ends without returning or throwing.
        throw Api.HttpException(-1, "")
    }

    // 设备信息接口
    suspend fun devDemoList(context: Context): List<DeviceEntity> {
        // Logical path placed in the JSON.
        val url = "/dev/device/demo/list"
        // No params are sent.
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: null")

        // Counts key renewals; the retry test allows one.
        var certErrorRetryCount = 0
        // At most two passes.
        while (true) {
            // 重试时携带本地公钥，并按会员密钥解包返回数据
            var includeUserPubKey = certErrorRetryCount > 0

            // 确保本地私钥存在
            val existingUserKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            // A missing pair is generated.
            if (existingUserKey == null) {
                // Generated without forcing.
                val isGenerated = KeyStoreUtil.generateKeyPair("hck_rsa_user_key")
                // Generation failure leads to failKey.
                if (!isGenerated) {
                    // Private-key message for the failed generation.
                    Api.failKey("本地私钥未找到或解析失败")
                }
                // New pair: send its public key.
                includeUserPubKey = true
            }

            // 获取服务器公钥
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                // Server key refreshed when missing.
                if (!Api.refreshUserMemberKey(context)) {
                    // Refresh failure reports the server-key message.
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                // After a refresh the user key is not sent.
                includeUserPubKey = false
            }

            // Re-read after repair.
            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            // The user private key decrypts the reply.
            val localPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            // Both keys must be present.
            if (srvPublicKey == null || localPrivateKey == null) {
                // Private-key message wins when both are absent.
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

            // Public key added only when the flag is on.
            if (includeUserPubKey) {
                // Base64 of the local public key.
                val pubKeyBase64 = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                // An empty string is not sent.
                if (pubKeyBase64.isNotEmpty()) {
                    req["user_pub_key"] = pubKeyBase64
                }
            }

            // Outer try catches only HttpException to decide on a retry.
            try {
                // Inner try maps every failure to HttpException.
                try {
                    // 转为 JSON 字符串
                    val jsonData = Gson().toJson(req)
                    // The logged JSON drops the token through a new map; req keeps it.
                    Log.d("httpPost", Gson().toJson(req - "token"))

                    // 使用公钥加密
                    val encryptData = CryptUtil.encryptData(jsonData, srvPublicKey)

                    // 获取设备唯一ID
                    val deviceId = DeviceUtil.getEncryptDeviceId(context)
                    // v01, encrypted device id, ciphertext.
                    val data = "v01" + deviceId + encryptData

                    // Logs the three body parts.
                    Log.d("HTTP_POST_BODY", deviceId)
                    Log.d("HTTP_POST_BODY", encryptData)
                    Log.d("HTTP_POST_BODY", data)

                    // 发送POST请求
                    val fullUrl = "https://api.service.example" + "/proxy/app/post/private"
                    // Private post path on this base.
                    val responseBody = Api.postText(fullUrl, data)

                    // Logs the raw response.
                    Log.d("ApiRequest", "Response: $responseBody")

                    // 使用TypeToken解析MyResponseBody<T>类型
                    val type = object : TypeToken<MyResponseBody<String>>() {}.type
                    // Envelope parse.
                    val result = Gson().fromJson<MyResponseBody<String>>(responseBody, type)

                    // Nullable code read once.
                    val responseCode = result.code
                    // Null or non-200 codes go to 3158.
                    if (responseCode != null && responseCode == 200) {
                        // Ciphertext of the reply.
                        val encData = result.data
                        // A 200 without data keeps code 200.
                        if (encData == null) {
                            throw HttpException(responseCode, result.message ?: "")
                        }

                        // 使用私钥解密
                        val decryptedData = CryptUtil.decryptData(encData, localPrivateKey)
                        // Logs the decrypted JSON.
                        Log.d("decryptData", decryptedData)
                        // 如果使用会员加密头，解包返回数据
                        val processedData = if (includeUserPubKey) {
                            // Unwrap only when the public key was sent.
                            Api.unwrapMemberPayload(decryptedData)
                        } else {
                            decryptedData
                        }
                        // 解析解密后的JSON
                        return Gson().fromJson<Any>(processedData, object : TypeToken<List<DeviceEntity>>() {}.type) as List<DeviceEntity>
                    } else {
                        // -1 stands in for a missing code.
                        throw HttpException(responseCode ?: -1, result.message ?: "")
                    }
                } catch (e: Exception) {
                    // Cancellation escapes both catches.
                    if (e is CancellationException) throw e

                    // 错误处理
                    when (e) {
                        is HttpException -> {
                            // HTTP errors from the envelope checks or helpers.
                            when (e.code) {
                                // The five session codes, in another order, clear the token and
                                // username and open login.
                                502000, 502006, 502012, 400503, 400103 -> {
                                    // 清除登录态并跳转登录
                                    CommonUtil.clearToken()
                                    // Username cleared together with the token.
                                    CommonUtil.clearUsername()
                                    // Opens the login screen.
                                    Router.getInstance().navigateToLogin(context)
                                }
                                400500 -> {} // 解密失败等，静默
                                else -> {
                                    // 密钥证书错误时不弹提示
                                    val isKeyError = Api.isKeyCertError(e.code, e.message)
                                    // No flag gates this warning.
                                    if (!isKeyError) {
                                        SystemUtil.showWarn(context, e.message)
                                    }
                                }
                            }
                            // Copy rethrown to the outer catch.
                            throw HttpException(e.code, e.message)
                        }
                        else -> {
                            // 加解密失败
                            if (Api.isCryptoFailure(e)) {
                                // Crypto faults become 400500 and skip the alert.
                                throw HttpException(400500, "数据解密失败")
                            }

                            // Network text, message, or unknown-error text.
                            val errorMessage = when {
                                isNetworkException(e) -> "网络异常，请稍后重试"
                                else -> e.message ?: "未知错误"
                            }
                            // Always alerts for non-HTTP failures.
                            SystemUtil.alert(context, errorMessage)
                            // -1 for non-HTTP failures.
                            throw HttpException(-1, errorMessage)
                        }
                    }
                }
            } catch (e: HttpException) {
                // 外层捕获重试异常
                if (certErrorRetryCount < 1 && Api.isKeyCertError(e.code, e.message)) {
                    // Forced new user pair; the result is not checked here.
                    KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                    // The next pass must refresh the server key.
                    KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                    // After this the count is 1 and the retry test fails.
                    certErrorRetryCount++
                    continue // 继续循环，清密钥后重试一次
                } else {
                    throw e // 不重试则抛出
                }
            }
        }
    }

    // 设备列表接口
    suspend fun devList(context: Context): List<DeviceEntity> {
        // Same flow as devDemoList apart from the logical path and the base URL.
        val url = "/dev/device/list"
        // No params are sent.
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: null")

        // Counts key renewals; one is allowed.
        var certErrorRetryCount = 0
        // At most two passes.
        while (true) {
            // 重试时携带本地公钥，并按会员密钥解包返回数据
            var includeUserPubKey = certErrorRetryCount > 0

            // 确保本地私钥存在
            val existingUserKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            // Missing pair is generated.
            if (existingUserKey == null) {
                // Generated without forcing.
                val isGenerated = KeyStoreUtil.generateKeyPair("hck_rsa_user_key")
                // Generation failure leads to failKey.
                if (!isGenerated) {
                    // Private-key message for the failed generation.
                    Api.failKey("本地私钥未找到或解析失败")
                }
                // New pair: send its public key.
                includeUserPubKey = true
            }

            // 获取服务器公钥
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                // Server key refreshed when missing.
                if (!Api.refreshUserMemberKey(context)) {
                    // Refresh failure reports the server-key message.
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                // After a refresh the user key is not sent.
                includeUserPubKey = false
            }

            // Re-read after repair.
            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            // The user private key decrypts the reply.
            val localPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            // Both keys must be present.
            if (srvPublicKey == null || localPrivateKey == null) {
                // Private-key message wins when both are absent.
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

            // Public key added only when the flag is on.
            if (includeUserPubKey) {
                // Base64 of the local public key.
                val pubKeyBase64 = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                // An empty string is not sent.
                if (pubKeyBase64.isNotEmpty()) {
                    req["user_pub_key"] = pubKeyBase64
                }
            }

            // Outer try for the retry decision.
            try {
                // Inner try for mapping failures and UI.
                try {
                    // 转为 JSON 字符串
                    val jsonData = Gson().toJson(req)
                    // Token-free copy used only for the log.
                    Log.d("httpPost", Gson().toJson(req - "token"))

                    // 使用公钥加密
                    val encryptData = CryptUtil.encryptData(jsonData, srvPublicKey)

                    // 获取设备唯一ID
                    val deviceId = DeviceUtil.getEncryptDeviceId(context)
                    // v01, encrypted device id, ciphertext.
                    val data = "v01" + deviceId + encryptData

                    Log.d("HTTP_POST_BODY", deviceId)
                    Log.d("HTTP_POST_BODY", encryptData)
                    Log.d("HTTP_POST_BODY", data)

                    // 发送POST请求
                    val fullUrl = "https://api.example" + "/proxy/app/post/private"
                    // Private post path on this method's base.
                    val responseBody = Api.postText(fullUrl, data)

                    Log.d("ApiRequest", "Response: $responseBody")

                    // 使用TypeToken解析MyResponseBody<T>类型
                    val type = object : TypeToken<MyResponseBody<String>>() {}.type
                    // Envelope parse.
                    val result = Gson().fromJson<MyResponseBody<String>>(responseBody, type)

                    val responseCode = result.code
                    // Null or non-200 codes go to 3310.
                    if (responseCode != null && responseCode == 200) {
                        val encData = result.data
                        // A 200 without data keeps code 200.
                        if (encData == null) {
                            throw HttpException(responseCode, result.message ?: "")
                        }

                        // 使用私钥解密
                        val decryptedData = CryptUtil.decryptData(encData, localPrivateKey)
                        // Logs the decrypted JSON.
                        Log.d("decryptData", decryptedData)
                        // 如果使用会员加密头，解包返回数据
                        val processedData = if (includeUserPubKey) {
                            // Unwrap only when the public key was sent.
                            Api.unwrapMemberPayload(decryptedData)
                        } else {
                            decryptedData
                        }
                        // 解析解密后的JSON
                        return Gson().fromJson<Any>(processedData, object : TypeToken<List<DeviceEntity>>() {}.type) as List<DeviceEntity>
                    } else {
                        // -1 stands in for a missing code.
                        throw HttpException(responseCode ?: -1, result.message ?: "")
                    }
                } catch (e: Exception) {
                    // Cancellation escapes both catches.
                    if (e is CancellationException) throw e

                    // 错误处理
                    when (e) {
                        is HttpException -> {
                            when (e.code) {
                                // The five session codes clear the token and username and open
                                // login.
                                502000, 502006, 502012, 400503, 400103 -> {
                                    // 清除登录态并跳转登录
                                    CommonUtil.clearToken()
                                    CommonUtil.clearUsername()
                                    Router.getInstance().navigateToLogin(context)
                                }
                                400500 -> {} // 解密失败等，静默
                                else -> {
                                    // 密钥证书错误时不弹提示
                                    val isKeyError = Api.isKeyCertError(e.code, e.message)
                                    // No flag gates this warning.
                                    if (!isKeyError) {
                                        SystemUtil.showWarn(context, e.message)
                                    }
                                }
                            }
                            // Copy rethrown to the outer catch.
                            throw HttpException(e.code, e.message)
                        }
                        else -> {
                            // 加解密失败
                            if (Api.isCryptoFailure(e)) {
                                // Crypto faults become 400500 and skip the alert.
                                throw HttpException(400500, "数据解密失败")
                            }

                            // Network text, message, or unknown-error text.
                            val errorMessage = when {
                                isNetworkException(e) -> "网络异常，请稍后重试"
                                else -> e.message ?: "未知错误"
                            }
                            // Always alerts for non-HTTP failures.
                            SystemUtil.alert(context, errorMessage)
                            // -1 for non-HTTP failures.
                            throw HttpException(-1, errorMessage)
                        }
                    }
                }
            } catch (e: HttpException) {
                // 外层捕获重试异常
                if (certErrorRetryCount < 1 && Api.isKeyCertError(e.code, e.message)) {
                    // Forced new user pair; the result is not checked here.
                    KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                    // The next pass must refresh the server key.
                    KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                    // Uses up the single retry.
                    certErrorRetryCount++
                    continue // 继续循环，清密钥后重试一次
                } else {
                    throw e // 不重试则抛出
                }
            }
        }
    }

    // Device-info request: posts the encrypted parameters and decodes the reply;
    // on a key/certificate error the key pair is regenerated and the request retried once.
    suspend fun devInfo(
        context: Context,
        params: Map<String, Any>? = null
    ): DeviceInfoEntity {
        // Logical path placed in the JSON.
        val url = "/dev/device/info"
        // Logs path and params, which may be null.
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")

        // One retry per call.
        var retried = false

        // At most two passes.
        while (true) {
            // Seeded from the retry state.
            var includeUserPubKey = retried

            // 1. 统一检查本地密钥
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                // Generated without forcing.
                if (!KeyStoreUtil.generateKeyPair("hck_rsa_user_key")) {
                    // Private-key message for the failed generation.
                    Api.failKey("本地私钥未找到或解析失败")
                }
                // New pair: send its public key.
                includeUserPubKey = true
            }

            // Server key from the private side.
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                // Refreshed when missing.
                if (!Api.refreshUserMemberKey(context)) {
                    // Server-key message for the failed refresh.
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                // After a refresh the user key is not sent.
                includeUserPubKey = false
            }

            // 2. 准备加密数据
            val publicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            // The user private key decrypts the reply.
            val privateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            // Both keys must be present.
            if (publicKey == null || privateKey == null) {
                // Private-key message wins when both are absent.
                Api.failKey(if (privateKey == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败")
            }

            // Filled field by field rather than from pairs.
            val requestMap = mutableMapOf<String, Any?>()
            requestMap["url"] = url
            requestMap["time"] = System.currentTimeMillis()
            requestMap["token"] = CommonUtil.getToken()
            // Entries are copied one at a time, so params overrides url, time or token just as
            // putAll would; null params adds nothing.
            params?.forEach { (k, v) -> requestMap[k] = v }

            // Public key added only when the flag is on.
            if (includeUserPubKey) {
                // Base64 of the local public key.
                val localPublicKey = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                // An empty string is not sent.
                if (localPublicKey.isNotEmpty()) {
                    requestMap["user_pub_key"] = localPublicKey
                }
            }

            // Outer try for the retry decision.
            try {
                // Inner try for mapping failures and UI.
                try {
                    // Plain JSON including the token.
                    val plainJson = Gson().toJson(requestMap)
                    // filterKeys builds a token-free copy for the log only.
                    Log.d("httpPost", Gson().toJson(requestMap.filterKeys { it != "token" }))
                    // Encrypted with the private-side server key.
                    val encryptedData = CryptUtil.encryptData(plainJson, publicKey)
                    // Encrypted device id for the prefix.
                    val encryptedDeviceId = DeviceUtil.getEncryptDeviceId(context)
                    // v01, encrypted device id, ciphertext.
                    val requestBody = "v01$encryptedDeviceId$encryptedData"

                    Log.d("HTTP_POST_BODY", encryptedDeviceId)
                    Log.d("HTTP_POST_BODY", encryptedData)
                    Log.d("HTTP_POST_BODY", requestBody)

                    // Private post path on this base.
                    val fullUrl = "https://uapi.example" + "/proxy/app/post/private"
                    // Response text or a thrown failure.
                    val responseStr = Api.postText(fullUrl, requestBody)
                    // Logs the raw response.
                    Log.d("ApiRequest", "Response: $responseStr")

                    // 3. 解析响应数据
                    val bodyType = object : TypeToken<MyResponseBody<String>>() {}.type
                    // Envelope parse with explicit type.
                    val responseBody = Gson().fromJson<MyResponseBody<String>>(responseStr, bodyType)
                    // A null code fails this test and throws at 3444 with -1.
                    if (responseBody.code == 200) {
                        // A 200 without data throws; the code is still 200 here.
                        val dataStr = responseBody.data
                            ?: throw Api.HttpException(responseBody.code ?: -1, responseBody.message ?: "")

                        // Decrypted with the user private key.
                        var decryptedData = CryptUtil.decryptData(dataStr, privateKey)
                        Log.d("decryptData", decryptedData)
                        // Unwrap only when the public key was sent.
                        if (includeUserPubKey) {
                            decryptedData = Api.unwrapMemberPayload(decryptedData)
                        }
                        // Parsed as DeviceInfoEntity; null fails the cast.
                        return Gson().fromJson<Any?>(decryptedData, object : TypeToken<DeviceInfoEntity>() {}.type) as DeviceInfoEntity
                    } else {
                        // -1 stands in for a missing code.
                        throw Api.HttpException(responseBody.code ?: -1, responseBody.message ?: "")
                    }
                } catch (e: Exception) {
                    // Cancellation escapes both catches.
                    if (e is CancellationException) throw e

                    // HTTP errors from the envelope checks or helpers.
                    if (e is Api.HttpException) {
                        // The five session codes clear the token and username and open login.
                        when (e.code) {
                            400103, 400503,
                            502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }

                            400500 -> {
                                // 数据解密失败，此处不提示
                            }

                            else -> {
                                // No flag gates this warning; key/cert errors stay silent.
                                if (!Api.isKeyCertError(e.code, e.message)) {
                                    SystemUtil.showWarn(context, e.message)
                                }
                            }
                        }
                        // Copy rethrown to the outer catch.
                        throw Api.HttpException(e.code, e.message)
                    }

                    // Crypto faults become 400500 and skip the alert.
                    if (Api.isCryptoFailure(e)) {
                        throw Api.HttpException(400500, "数据解密失败")
                    }

                    // Network text, message, or unknown-error text.
                    val displayMsg = if (isNetworkException(e)) {
                        "网络异常，请稍后重试"
                    } else {
                        e.message ?: "未知错误"
                    }
                    // Always alerts for non-HTTP failures.
                    SystemUtil.alert(context, displayMsg)
                    // -1 for non-HTTP failures.
                    throw Api.HttpException(-1, displayMsg)
                }
            } catch (e: Api.HttpException) {
                // Second or non-key errors are thrown.
                if (retried || !Api.isKeyCertError(e.code, e.message)) {
                    throw e
                }
                // Forced new user pair; the result is not checked here.
                KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                // The next pass must refresh the server key.
                KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                // Marks the single retry.
                retried = true
            }
        }
    }

    /**
     * Token for List<WineEntity> used by wineList; the anonymous subclass keeps the element type
     * for Gson.
     */
    private fun wineListType(): TypeToken<List<WineEntity>> {
        return object : TypeToken<List<WineEntity>>() {}
    }

    /**
     * Lists wines through the private post path with the user key pair. Params may be null. One
     * key/cert error leads to a new key pair and a second request.
     */
    suspend fun wineList(context: Context, params: Map<String, Any>?): List<WineEntity> {
        // Logical path placed in the JSON.
        val url = "/dev/wine/list"
        // Logs path and params.
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")

        // A key or certificate error triggers one retry with a fresh key pair
        var retried = false
        // At most two passes.
        while (true) {
            // Seeded from the retry state.
            var useUserKey = retried
            // A missing pair is generated.
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                // Generated without forcing.
                val ok = KeyStoreUtil.generateKeyPair("hck_rsa_user_key")
                // Generation failure leads to failKey.
                if (!ok) {
                    // Private-key message for the failed generation.
                    Api.failKey("本地私钥未找到或解析失败")
                }
                // New pair: send its public key.
                useUserKey = true
            }
            // Server key from the private side.
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                // Refreshed when missing.
                if (!Api.refreshUserMemberKey(context)) {
                    // Server-key message for the failed refresh.
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                // After a refresh the user key is not sent.
                useUserKey = false
            }
            // Re-read after repair.
            val srvPub = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            // The user private key decrypts the reply.
            val privateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            // Both keys must be present.
            if (srvPub == null || privateKey == null) {
                // The private key is checked first, so it wins when both are absent.
                if (privateKey == null) {
                    // Private-key message.
                    Api.failKey("本地私钥未找到或解析失败")
                } else {
                    // Server-key message.
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
            }

            // 合并通用字段
            val requestData = mutableMapOf<String, Any?>()
            // Filled field by field.
            requestData["url"] = url
            requestData["time"] = System.currentTimeMillis()
            requestData["token"] = CommonUtil.getToken()
            // Null params is skipped; given entries may replace the base fields.
            if (params != null) requestData.putAll(params)
            // Public key added only when the flag is on.
            if (useUserKey) {
                // Base64 of the local public key.
                val userKey = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                // An empty string is not sent.
                if (userKey.isNotEmpty()) requestData["user_pub_key"] = userKey
            }
            // Success returns; failures go to the catch.
            try {
                // Plain JSON including the token.
                val jsonPlain = Gson().toJson(requestData)
                // Encrypted with the private-side server key.
                val encrypted = CryptUtil.encryptData(jsonPlain, srvPub)

                // Encrypted device id for the prefix.
                val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                // v01, encrypted device id, ciphertext.
                val requestBody = "v01" + encryptDeviceId + encrypted
                Log.d("HTTP_POST_BODY", encryptDeviceId)
                Log.d("HTTP_POST_BODY", encrypted)
                Log.d("HTTP_POST_BODY", requestBody)
                // Private post path on this base.
                val fullUrl = "https://api.vendor.example" + "/proxy/app/post/private"

                // Response text or a thrown failure.
                val responseText = Api.postText(fullUrl, requestBody)
                Log.d("ApiRequest", "Response: $responseText")

                // Reuses the reified helper to build the envelope token.
                val respType = httpPostType<MyResponseBody<String>>()
                // Envelope parse.
                val result: MyResponseBody<String> = Gson().fromJson(responseText, respType.type)
                // Nullable code read once.
                val code = result.code
                // Null or non-200 codes go to 3564.
                if (code != null && code == 200) {
                    // A 200 without data keeps code 200.
                    val encData = result.data ?: throw Api.HttpException(code, result.message ?: "")
                    // Decrypted with the user private key.
                    var decryptData = CryptUtil.decryptData(encData, privateKey)
                    Log.d("decryptData", decryptData)
                    // Unwrap only when the public key was sent.
                    if (useUserKey) decryptData = Api.unwrapMemberPayload(decryptData)
                    // Token from the helper above.
                    val typeToken = wineListType()
                    // Unchecked cast to the list type; null fails the cast.
                    return Gson().fromJson<Any>(decryptData, typeToken.type) as List<WineEntity>
                } else {
                    // -1 stands in for a missing code.
                    throw Api.HttpException(code ?: -1, result.message ?: "")
                }
            } catch (e: Exception) {
                // Inner try whose every path throws; its catch turns the HttpException into error,
                // while rethrown cancellation escapes.
                val error = try {
                    // Cancellation leaves the method here.
                    if (e is CancellationException) throw e
                    // HTTP errors from the envelope checks or helpers.
                    if (e is Api.HttpException) {
                        // The five session codes clear the token and username and open login.
                        when (e.code) {
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            400500 -> {}
                            else -> if (!Api.isKeyCertError(e.code, e.message)) {
                                // No flag gates this warning.
                                SystemUtil.showWarn(context, e.message)
                            }
                        }
                        // The copy is caught at 3593.
                        throw Api.HttpException(e.code, e.message)
                    }
                    // Crypto faults become 400500 and skip the alert.
                    if (Api.isCryptoFailure(e)) {
                        throw Api.HttpException(400500, "数据解密失败")
                    }
                    // Network text, message, or unknown-error text.
                    val message = if (isNetworkException(e)) {
                        "网络异常，请稍后重试"
                    } else {
                        e.message ?: "未知错误"
                    }
                    // Always alerts for non-HTTP failures.
                    SystemUtil.alert(context, message)
                    // -1 for non-HTTP failures.
                    throw Api.HttpException(-1, message)
                } catch (httpError: Api.HttpException) {
                    // The caught exception is the expression's value.
                    httpError
                }
                // Second or non-key errors are thrown.
                if (retried || !Api.isKeyCertError(error.code, error.message)) {
                    throw error
                }
                // Forced new user pair; the result is not checked here.
                KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                // The next pass must refresh the server key.
                KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                // Marks the single retry.
                retried = true
            }
        }
    }

    /**
     * Logical path, set first and logged right away.
     */
    suspend fun wineInfo(context: Context, params: Map<String, Any>): WineEntity {
        val path = "/dev/wine/info"
        // Logs path and params.
        Log.d("HTTP_POST_SRV_KEY", "url: $path, data: $params")
        // One retry per call.
        var retriedWithFreshKey = false
        // At most two passes.
        while (true) {
            // 私钥缺失或密钥已重新生成时，随请求上报本地公钥
            var withUserPubKey = retriedWithFreshKey
            // A missing pair is generated.
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                // Generated without forcing.
                if (!KeyStoreUtil.generateKeyPair("hck_rsa_user_key")) {
                    // Private-key message for the failed generation.
                    Api.failKey("本地私钥未找到或解析失败")
                }
                // New pair: report its public key.
                withUserPubKey = true
            }
            // 服务器公钥缺失时先刷新
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                // Server key refreshed when missing.
                if (!Api.refreshUserMemberKey(context)) {
                    // Server-key message for the failed refresh.
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                // After a refresh the user key is not sent.
                withUserPubKey = false
            }
            // Re-read after repair.
            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            // The user private key decrypts the reply.
            val localPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            // Both keys must be present.
            if (srvPublicKey == null || localPrivateKey == null) {
                // Private-key message wins when both are absent.
                Api.failKey(
                    if (localPrivateKey == null) "本地私钥未找到或解析失败"
                    else "服务器 PEM 公钥未找到或解析失败"
                )
            }
            // url, time and token first.
            val payload = mutableMapOf<String, Any?>(
                "url" to path,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            // Params may replace the base fields.
            payload.putAll(params)
            // Public key added only when the flag is on.
            if (withUserPubKey) {
                // Base64 of the local public key.
                val localPublicKeyBase64 = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                // An empty string is not sent.
                if (localPublicKeyBase64.isNotEmpty()) {
                    payload["user_pub_key"] = localPublicKeyBase64
                }
            }

            // The try-catch yields the failure; success returns from inside.
            val failure: Api.HttpException = try {
                // Plain JSON including the token.
                val json = Gson().toJson(payload)
                // Encrypted with the private-side server key.
                val encrypted = CryptUtil.encryptData(json, srvPublicKey)
                // Encrypted device id for the prefix.
                val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                // 请求体：版本号 + 加密设备 ID + 加密数据
                val body = "v01" + encryptDeviceId + encrypted
                // Logs the three body parts.
                Log.d("HTTP_POST_BODY", encryptDeviceId)
                Log.d("HTTP_POST_BODY", encrypted)
                Log.d("HTTP_POST_BODY", body)
                // Private post path on this base.
                val requestUrl = "https://uapi.example" + "/proxy/app/post/private"
                // Response text or a thrown failure.
                val response = Api.postText(requestUrl, body)
                // Logs the raw response.
                Log.d("ApiRequest", "Response: $response")

                // 使用 MyResponseBody 解析，适用于直接的 JSON 对象
                val responseBodyType = object : TypeToken<MyResponseBody<String>>() {}.type
                // Envelope parse.
                val responseBody = Gson().fromJson<MyResponseBody<String>>(response, responseBodyType)
                // Nullable code read once.
                val code = responseBody.code
                // Failure test first: null becomes -1.
                if (code == null || code != 200) {
                    throw Api.HttpException(code ?: -1, responseBody.message ?: "")
                }
                // A 200 without data keeps code 200.
                val data = responseBody.data
                    ?: throw Api.HttpException(code, responseBody.message ?: "")

                // Decrypted with the user private key.
                val str = CryptUtil.decryptData(data, localPrivateKey)
                // Logs the decrypted JSON.
                Log.d("decryptData", str)

                // Unwrap only when the public key was sent.
                val strFinal = if (withUserPubKey) Api.unwrapMemberPayload(str) else str

                // Type token for the single entity.
                val entityType = object : TypeToken<WineEntity>() {}.type
                // Parsed as WineEntity; null fails the cast.
                return Gson().fromJson<WineEntity?>(strFinal, entityType) as WineEntity
            } catch (e: Exception) {
                // 所有异常的兜底处理
                if (e is CancellationException) {
                    // Cancellation leaves the method.
                    throw e
                }
                // The if-chain's value becomes failure.
                if (e is Api.HttpException) {
                    // The five session codes clear the token and username and open login.
                    when (e.code) {
                        400103, 400503, 502000, 502006, 502012 -> {
                            // 身份验证失败：清除登录信息并跳转登录
                            CommonUtil.clearToken()
                            CommonUtil.clearUsername()
                            Router.getInstance().navigateToLogin(context)
                        }
                        400500 -> {
                            // 不提示
                        }
                        else -> {
                            // 云密钥失效时，这是可恢复的密钥错误，不能把底层异常直接弹给用户
                            if (!Api.isKeyCertError(e.code, e.message)) {
                                // No flag gates this warning.
                                SystemUtil.showWarn(context, e.message)
                            }
                        }
                    }
                    // Copy with the same code and message.
                    Api.HttpException(e.code, e.message)
                } else if (Api.isCryptoFailure(e)) {
                    // Crypto faults become 400500.
                    Api.HttpException(400500, "数据解密失败")
                } else {
                    // Network text, message, or unknown-error text.
                    val errorMessage = if (isNetworkException(e)) {
                        "网络异常，请稍后重试"
                    } else {
                        e.message ?: "未知错误"
                    }

                    // 统一弹窗兜底
                    SystemUtil.alert(context, errorMessage)

                    // 统一重新抛出
                    Api.HttpException(-1, errorMessage)
                }
            }

            // 密钥证书错误时重新生成密钥对并重试一次
            if (retriedWithFreshKey || !Api.isKeyCertError(failure.code, failure.message)) {
                // Second or non-key errors are thrown.
                throw failure
            }
            // Forced new user pair; the result is not checked here.
            KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
            // The next pass must refresh the server key.
            KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
            // Marks the single retry.
            retriedWithFreshKey = true
        }
    }

    /**
     * Deletes a wine entry through the private post path with the user key pair. Params may hold
     * null values. The key/cert retry decision sits inside the catch block rather than after it.
     */
    suspend fun wineDelete(context: Context, params: Map<String, Any?>): String {
        // 1. URL
        val url = "/dev/wine/delete"
        // Logs path and params.
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")

        // 出错时是否提示
        val showAlert = true

        // 2. 重试标记
        var hasRetried = false

        // At most two passes.
        while (true) {
            // 重试时附带用户公钥
            var isMember = hasRetried

            // 获取本地私钥（用于解密响应）
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                // Generated without forcing.
                if (!KeyStoreUtil.generateKeyPair("hck_rsa_user_key")) {
                    // Private-key message for the failed generation.
                    Api.failKey("本地私钥未找到或解析失败")
                }
                // New pair: send its public key.
                isMember = true
            }

            // 服务端 PEM 公钥
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                // Server key refreshed when missing.
                if (!Api.refreshUserMemberKey(context)) {
                    // Server-key message for the failed refresh.
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                // After a refresh the user key is not sent.
                isMember = false
            }

            // 重新获取公私钥
            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            // The user private key decrypts the reply.
            val userPrivateKeyFinal = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            // Both keys must be present.
            if (srvPublicKey == null || userPrivateKeyFinal == null) {
                // Private-key message wins when both are absent.
                val msg = if (userPrivateKeyFinal == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败"
                // The chosen message goes to failKey.
                Api.failKey(msg)
            }

            // 3. 构建请求数据
            val requestData = mutableMapOf<String, Any?>()
            // Filled field by field.
            requestData["url"] = url
            requestData["time"] = System.currentTimeMillis()
            requestData["token"] = CommonUtil.getToken()

            // 合并数据
            params.forEach { (key, value) ->
                requestData[key] = value
            }

            // 添加用户公钥（如果是会员接口）
            if (isMember) {
                // Base64 of the local public key.
                val userPublicKey = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                // An empty string is not sent.
                if (userPublicKey.isNotEmpty()) {
                    // Entry added to the request map.
                    requestData["user_pub_key"] = userPublicKey
                }
            }

            // Success returns; failures go to the catch.
            try {
                // 4. JSON序列化
                val gson = Gson()
                // Plain JSON including the token.
                val jsonData = gson.toJson(requestData)

                // 5. RSA加密
                val encryptedData = CryptUtil.encryptData(jsonData, srvPublicKey)
                // Encrypted device id for the prefix.
                val deviceId = DeviceUtil.getEncryptDeviceId(context)

                // v01, encrypted device id, ciphertext.
                val finalData = "v01$deviceId$encryptedData"
                Log.d("HTTP_POST_BODY", deviceId)
                Log.d("HTTP_POST_BODY", encryptedData)
                Log.d("HTTP_POST_BODY", finalData)

                // 6. 发送请求
                val apiUrl = "https://uapi.vendor.example" + "/proxy/app/post/private"
                // Private post path on this base.
                val responseText = Api.postText(apiUrl, finalData)

                // Logs the raw response.
                Log.d("ApiRequest", "Response: $responseText")

                // 7. 解析响应
                val responseBody = Gson().fromJson<MyResponseBody<String>>(
                    responseText,
                    object : TypeToken<MyResponseBody<String>>() {}.type
                )

                // 8. 处理响应
                if (responseBody.code != 200) {
                    // A null code is not 200 and throws with -1.
                    throw HttpException(
                        responseBody.code ?: -1,
                        responseBody.message ?: ""
                    )
                }

                // A 200 without data throws with code 200.
                val encryptedResponse = responseBody.data
                    ?: throw HttpException(
                        responseBody.code ?: -1,
                        responseBody.message ?: ""
                    )

                // 9. 解密数据
                val decryptedData = CryptUtil.decryptData(encryptedResponse, userPrivateKeyFinal)

                // Logs the decrypted JSON.
                Log.d("decryptData", decryptedData)

                // 10. 解包数据
                val finalResult = if (isMember) {
                    // Unwrap only when the public key was sent.
                    Api.unwrapMemberPayload(decryptedData)
                } else {
                    decryptedData
                }

                // 11. 反序列化
                return Gson().fromJson<String>(
                    finalResult,
                    object : TypeToken<String>() {}.type
                ) as String
            } catch (error: Exception) {
                // The catch holds its own try: mapping throws an HttpException, which the nested
                // catch turns into a retry or a rethrow.
                try {
                    if (error is CancellationException) {
                        // Cancellation passes the nested catch, which takes only HttpException.
                        throw error
                    }

                    // HTTP errors from the envelope checks or helpers.
                    if (error is HttpException) {
                        // The five session codes clear the token and username and open login.
                        when (error.code) {
                            400103, 400503, 502000, 502006, 502012 -> {
                                // 登录失效
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            400500 -> {
                            }
                            else -> {
                                if (showAlert && !Api.isKeyCertError(error.code, error.message)) {
                                    // Passes an extra 0L to showWarn; no other call in this object
                                    // does.
                                    SystemUtil.showWarn(context, error.message, 0L)
                                }
                            }
                        }
                        // The copy is caught at 3884.
                        throw HttpException(error.code, error.message)
                    }

                    // Crypto faults become 400500 and skip the alert.
                    if (Api.isCryptoFailure(error)) {
                        throw HttpException(400500, "数据解密失败")
                    }

                    // 非业务错误：统一提示
                    val message = if (isNetworkException(error)) {
                        "网络异常，请稍后重试"
                    } else {
                        // The exception message, or the unknown-error text.
                        error.message ?: "未知错误"
                    }

                    // Alert gated by showAlert.
                    if (showAlert) {
                        SystemUtil.alert(context, message)
                    }

                    // -1 for non-HTTP failures.
                    throw HttpException(-1, message)
                } catch (httpError: HttpException) {
                    // 处理密钥损坏情况（仅重试一次）
                    if (hasRetried || !Api.isKeyCertError(httpError.code, httpError.message)) {
                        // Second or non-key errors leave the method.
                        throw httpError
                    }
                    // Forced new user pair; the result is not checked here.
                    KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                    // The next pass must refresh the server key.
                    KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                    // The loop then restarts with the retry flag set.
                    hasRetried = true
                }
            }
        }
    }

    /**
     * Renames a device through the private post path with the user key pair; one key/cert error
     * renews the keys and sends again.
     */
    suspend fun devRename(context: Context, params: Map<String, Any>): String {
        // Logical path placed in the JSON.
        val url = "/dev/device/rename"
        // Logs path and params.
        Log.d("HTTP_POST_SRV_KEY", "url: /dev/device/rename, data: $params")
        // Fixed true, so warnings and alerts show.
        val showAlert = true
        // One retry per call.
        var retried = false
        // At most two passes.
        while (true) {
            // A newly generated local key pair sends its public key along with the request
            var withUserKey = retried
            // A missing pair is generated.
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                // Private-key message when generation fails.
                if (!KeyStoreUtil.generateKeyPair("hck_rsa_user_key")) Api.failKey("本地私钥未找到或解析失败")
                // New pair: send its public key.
                withUserKey = true
            }
            // Server key from the private side.
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                // Server-key message when the refresh fails.
                if (!Api.refreshUserMemberKey(context)) Api.failKey("服务器 PEM 公钥未找到或解析失败")
                // After a refresh the user key is not sent.
                withUserKey = false
            }
            // Declared nullable; the check below guards its use.
            val srvPublicKey: PublicKey? = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            // The user private key decrypts the reply.
            val localPrivateKey: PrivateKey? = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            // Private-key message wins when both are absent.
            if (srvPublicKey == null || localPrivateKey == null) Api.failKey(if (localPrivateKey == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败")
            // url, time and token first.
            val appData = mutableMapOf<String, Any?>("url" to url, "time" to System.currentTimeMillis(), "token" to CommonUtil.getToken())
            // Params may replace the base fields.
            appData.putAll(params)
            // Public key added only when the flag is on.
            if (withUserKey) {
                // Base64 of the local public key.
                val userPubKey = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                // An empty string is not sent.
                if (userPubKey.isNotEmpty()) appData["user_pub_key"] = userPubKey
            }
            // Success returns; failures go to the catch.
            try {
                // Plain JSON including the token.
                val json = Gson().toJson(appData)
                // Encrypted with the private-side server key.
                val encryptData = CryptUtil.encryptData(json, srvPublicKey)
                // Encrypted device id for the prefix.
                val deviceId = DeviceUtil.getEncryptDeviceId(context)
                // v01, encrypted device id, ciphertext.
                val requestBody = "v01" + deviceId + encryptData
                Log.d("HTTP_POST_BODY", deviceId)
                Log.d("HTTP_POST_BODY", encryptData)
                Log.d("HTTP_POST_BODY", requestBody)
                // Private post path on this base.
                val response = Api.postText("https://uapi.vendor.example" + "/proxy/app/post/private", requestBody)
                // Logs the raw response.
                Log.d("ApiRequest", "Response: $response")
                val httpType = object : TypeToken<MyResponseBody<String>>() {}.type
                // Envelope parse.
                val resp: MyResponseBody<String> = Gson().fromJson(response, httpType)
                // Nullable code read once.
                val code = resp.code
                // Null or non-200 codes go to 3942.
                if (code != null && code == 200) {
                    // A 200 without data keeps code 200.
                    val raw = resp.data ?: throw Api.HttpException(code, resp.message ?: "")
                    // Decrypted with the user private key.
                    var decrypted = CryptUtil.decryptData(raw, localPrivateKey)
                    Log.d("decryptData", decrypted)
                    // Unwrap only when the public key was sent.
                    if (withUserKey) decrypted = Api.unwrapMemberPayload(decrypted)
                    // Parsed as a JSON string value.
                    return Gson().fromJson<Any?>(decrypted, object : TypeToken<String>() {}.type) as String
                }
                // -1 stands in for a missing code.
                throw Api.HttpException(code ?: -1, resp.message ?: "")
            } catch (e: Exception) {
                // The nested try turns every failure into a thrown HttpException for the catch at
                // 3963.
                try {
                    // Cancellation passes the nested catch.
                    if (e is CancellationException) throw e
                    // HTTP errors from the envelope checks or helpers.
                    if (e is Api.HttpException) {
                        when (e.code) {
                            // The login is no longer valid
                            400103, 400503, 502000, 502006, 502012 -> {
                                // Clears the token before the username.
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                // Opens the login screen.
                                Router.getInstance().navigateToLogin(context)
                            }
                            400500 -> {}
                            else -> if (showAlert && !Api.isKeyCertError(e.code, e.message)) SystemUtil.showWarn(context, e.message)
                        }
                        // The copy is caught at 3963.
                        throw Api.HttpException(e.code, e.message)
                    }
                    // Crypto faults become 400500 and skip the alert.
                    if (Api.isCryptoFailure(e)) throw Api.HttpException(400500, "数据解密失败")
                    // Network text, message, or unknown-error text.
                    val message = if (isNetworkException(e)) "网络异常，请稍后重试" else e.message ?: "未知错误"
                    // Alert gated by showAlert.
                    if (showAlert) SystemUtil.alert(context, message)
                    // -1 for non-HTTP failures.
                    throw Api.HttpException(-1, message)
                } catch (he: Api.HttpException) {
                    // A key or certificate error is retried once with fresh keys
                    if (retried || !Api.isKeyCertError(he.code, he.message)) throw he
                    // Forced new user pair; the result is not checked here.
                    KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                    // The next pass must refresh the server key.
                    KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                    // Marks the single retry.
                    retried = true
                }
            }
        }
    }

    // Device-binding request: sends an encrypted payload to the server and retries once after regenerating keys.
    @Throws(Api.HttpException::class)
    suspend fun devBind(context: Context, params: Map<String, Any>?, showErrorToast: Boolean = true): String {
        // Kept across passes and never reset by a server key refresh, unlike the matching flags in
        // the other private-post calls.
        var triggeredUploadKey = false
        // One retry per call.
        var retried = false
        // Logs path and params.
        Log.d("HTTP_POST_SRV_KEY", "url: /dev/device/bind, data: $params")

        // At most two passes.
        while (true) {
            // A missing pair is generated.
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                // Generated without forcing.
                if (!KeyStoreUtil.generateKeyPair("hck_rsa_user_key")) {
                    // Private-key message for the failed generation.
                    Api.failKey("本地私钥未找到或解析失败")
                }
                // New pair: upload its public key.
                triggeredUploadKey = true
            }

            // A refresh here leaves triggeredUploadKey as it is.
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                // 本地缓存缺失：从服务器刷新公钥
                if (!Api.refreshUserMemberKey(context)) {
                    // Server-key message for the failed refresh.
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
            }

            // Re-read after repair.
            val serverKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            // The user private key decrypts the reply.
            val userPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            // Both keys must be present.
            if (serverKey == null || userPrivateKey == null) {
                // Private-key message wins when both are absent.
                Api.failKey(if (userPrivateKey == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败")
            }

            // Typed String to Any, so values must be non-null; params is typed the same way.
            val payload = mutableMapOf<String, Any>(
                "url" to "/dev/device/bind",
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken(),
            )
            // Null params is skipped; given entries may replace the base fields.
            if (params != null) {
                payload.putAll(params)
            }

            // Public key added only when the flag is on.
            if (triggeredUploadKey) {
                // Base64 of the local public key.
                val pub = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                // An empty string is not sent.
                if (pub.isNotEmpty()) {
                    payload["user_pub_key"] = pub
                }
            }

            // Success returns; failures go to the catch.
            try {
                // Plain JSON including the token.
                val json = Gson().toJson(payload)
                // Encrypted with the private-side server key.
                val encryptData = CryptUtil.encryptData(json, serverKey)
                // Encrypted device id for the prefix.
                val deviceId = DeviceUtil.getEncryptDeviceId(context)
                // v01, encrypted device id, ciphertext.
                val body = "v01" + deviceId + encryptData
                Log.d("HTTP_POST_BODY", deviceId)
                Log.d("HTTP_POST_BODY", encryptData)
                Log.d("HTTP_POST_BODY", body)

                // Private post path on this base.
                val responseText = Api.postText("https://api.sample-backend.example/proxy/app/post/private", body)
                // Logs the raw response.
                Log.d("ApiRequest", "Response: $responseText")

                val type: Type = object : TypeToken<MyResponseBody<String>>() {}.type
                // Envelope parse.
                val responseBody: MyResponseBody<String> = Gson().fromJson(responseText, type)
                val status: Int? = responseBody.code
                val data: String? = responseBody.data
                // Code and data are tested together: a 200 with null data throws with code 200, a
                // null code with -1.
                if (status == 200 && data != null) {
                    // Decrypted with the user private key.
                    val plainText = CryptUtil.decryptData(data, userPrivateKey)
                    Log.d("decryptData", plainText)
                    // Unwrap only when the public key was uploaded.
                    val normalized = if (triggeredUploadKey) Api.unwrapMemberPayload(plainText) else plainText

                    // Parsed as a JSON string value.
                    return Gson().fromJson<String>(normalized, object : TypeToken<String>() {}.type) as String
                } else {
                    // -1 stands in for a missing code.
                    throw Api.HttpException(status ?: -1, responseBody.message ?: "")
                }
            } catch (error: Exception) {
                // Cancellation escapes.
                if (error is CancellationException) {
                    throw error
                }

                // The when's value becomes httpError.
                val httpError = when (error) {
                    is Api.HttpException -> {
                        when (error.code) {
                            // The five session codes clear the token and username and open login.
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }

                            // 400500 takes no UI action.
                            400500 -> Unit
                            else -> {
                                // The caller's showErrorToast gates the warning, and key/cert
                                // errors stay silent in any case.
                                if (showErrorToast) {
                                    if (!Api.isKeyCertError(error.code, error.message)) {
                                        SystemUtil.showWarn(context, error.message)
                                    }
                                }
                            }
                        }
                        // Copy with the same code and message.
                        Api.HttpException(error.code, error.message)
                    }

                    else -> {
                        // Crypto faults become 400500.
                        if (Api.isCryptoFailure(error)) {
                            Api.HttpException(400500, "数据解密失败")
                        } else {
                            // Network text, message, or unknown-error text.
                            val message = if (isNetworkException(error)) "网络异常，请稍后重试" else error.message
                                ?: "未知错误"
                            // Alert gated by the caller's flag.
                            if (showErrorToast) {
                                SystemUtil.alert(context, message)
                            }
                            // -1 for non-HTTP failures.
                            Api.HttpException(-1, message)
                        }
                    }
                }

                // Only the first key/cert error is retried.
                if (!retried && Api.isKeyCertError(httpError.code, httpError.message)) {
                    // Forced new user pair; the result is not checked here.
                    KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                    // The next pass must refresh the server key.
                    KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                    // Since a refresh does not reset this flag, the retry always sends the new
                    // public key when it is non-empty and unwraps the reply.
                    triggeredUploadKey = true
                    // Marks the single retry.
                    retried = true
                } else {
                    // Second or non-key errors are thrown.
                    throw httpError
                }
            }
        }
    }

    /**
     * Bluetooth device list.
     *
     * Sends an encrypted POST, decrypts the reply, and retries once after
     * regenerating the key pair when the server rejects the key.
     */
    suspend fun devBluetoothList(context: Context, params: Map<String, Any>): List<BluetoothDeviceEntity> {
        // Logical path placed in the JSON.
        val path = "/dev/device/bluetooth/list"
        // Logs path and params.
        Log.d("HTTP_POST_SRV_KEY", "url: $path, data: $params")
        // Non-null params under a nullable type, so the let at 4137 always runs.
        val requestParams: Map<String, Any>? = params
        // Fixed true, so warnings and alerts show.
        val showErrorDialog = true
        // One retry per call.
        var attemptedKeyRecovery = false

        // At most two passes while requests run; a key check failure leads to failKey at 4237.
        while (true) {
            // After a key recovery the freshly generated public key is sent along
            var includeUserPubKey = attemptedKeyRecovery
            // Tracks whether the user pair exists, then whether generation or the server key
            // refresh succeeded.
            var hasAsymKeyPair = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") != null
            if (!hasAsymKeyPair) {
                // Takes the generation result.
                hasAsymKeyPair = KeyStoreUtil.generateKeyPair("hck_rsa_user_key")
                // Set before the failure check at 4115.
                includeUserPubKey = true
                // A false result reports the private-key message.
                if (!hasAsymKeyPair) {
                    Api.failKey("本地私钥未找到或解析失败")
                }
            }
            // Server key from the private side.
            var srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            if (srvPublicKey == null) {
                // Refresh result, which is also stored in hasAsymKeyPair.
                val refreshed = Api.refreshUserMemberKey(context)
                // After a refresh the user key is not sent.
                includeUserPubKey = false
                hasAsymKeyPair = refreshed
                // A false result reports the server-key message.
                if (!hasAsymKeyPair) {
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
            }
            // Re-read after repair.
            srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            // The user private key decrypts the reply.
            val localPrivKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            val srvPubKey = srvPublicKey
            // The whole request runs inside this check; with a key missing, control skips to
            // failKey at 4237.
            if (srvPubKey != null && localPrivKey != null) {
                // Insertion-ordered map: url, time, token, then params.
                val full = linkedMapOf<String, Any?>(
                    "url" to path,
                    "time" to System.currentTimeMillis(),
                    "token" to CommonUtil.getToken(),
                )
                // Params may replace the base fields.
                requestParams?.let { full.putAll(it) }
                // Public key added only when the flag is on.
                if (includeUserPubKey) {
                    // Base64 of the local public key.
                    val userPub = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                    // An empty string is not sent.
                    if (userPub.isNotEmpty()) {
                        full["user_pub_key"] = userPub
                    }
                }
                // Success returns; failures go to the catch.
                try {
                    // Plain JSON including the token.
                    val jsonString = Gson().toJson(full)
                    // Encrypted with the private-side server key.
                    val encData = CryptUtil.encryptData(jsonString, srvPubKey)
                    // Encrypted device id for the prefix.
                    val encDeviceId = DeviceUtil.getEncryptDeviceId(context)
                    // v01, encrypted device id, ciphertext.
                    val sendBody = "v01" + encDeviceId + encData
                    Log.d("HTTP_POST_BODY", encDeviceId)
                    Log.d("HTTP_POST_BODY", encData)
                    Log.d("HTTP_POST_BODY", sendBody)

                    // Private post path on this base.
                    val fullUrl = "https://api.example" + "/proxy/app/post/private"
                    // Response text or a thrown failure.
                    val responseString = Api.postText(fullUrl, sendBody)
                    Log.d("ApiRequest", "Response: $responseString")
                    // The token type allows a null envelope, and the cast then asserts a value.
                    val responseBody = Gson().fromJson(
                        responseString,
                        object : TypeToken<MyResponseBody<String>?>() {}.type,
                    ) as MyResponseBody<String>
                    // Nullable code read once.
                    val code = responseBody.code
                    // Failure test first: null becomes -1.
                    if (code == null || code != 200) {
                        throw HttpException(code ?: -1, responseBody.message ?: "")
                    }
                    // A 200 without data keeps code 200.
                    val dataString = responseBody.data
                        ?: throw HttpException(code, responseBody.message ?: "")
                    // Decrypted with the user private key.
                    var decryptData = CryptUtil.decryptData(dataString, localPrivKey)
                    Log.d("decryptData", decryptData)
                    // Unwrap only when the public key was sent.
                    if (includeUserPubKey) {
                        decryptData = Api.unwrapMemberPayload(decryptData)
                    }
                    // Token for the element type.
                    val type = object : TypeToken<List<BluetoothDeviceEntity>>() {}.type
                    // The suppression covers the unchecked list cast.
                    @Suppress("UNCHECKED_CAST")
                    return Gson().fromJson<Any?>(decryptData, type) as List<BluetoothDeviceEntity>
                } catch (e: Exception) {
                    // Cancellation escapes.
                    if (e is CancellationException) {
                        throw e
                    }
                    // The when's value becomes apiException.
                    val apiException: HttpException = when {
                        e is HttpException -> {
                            // Code kept from the server or helper.
                            val code = e.code
                            // Message kept as given.
                            val msg = e.message
                            when (code) {
                                // 400500 takes no UI action.
                                400500 -> {
                                    // skip toast
                                }
                                // The five session codes clear the token and username and open
                                // login.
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
                                    // Warn only with the flag on and for errors outside the
                                    // key/cert class.
                                    if (showErrorDialog && !Api.isKeyCertError(code, msg)) {
                                        SystemUtil.showWarn(context, msg)
                                    }
                                }
                            }
                            // Copy with the same code and message.
                            HttpException(code, msg)
                        }
                        // Crypto faults become 400500.
                        Api.isCryptoFailure(e) -> {
                            HttpException(400500, "数据解密失败")
                        }
                        else -> {
                            // Network text, message, or unknown-error text.
                            val msgTxt = if (isNetworkException(e)) {
                                "网络异常，请稍后重试"
                            } else {
                                e.message ?: "未知错误"
                            }
                            // Alert gated by the flag.
                            if (showErrorDialog) {
                                SystemUtil.alert(context, msgTxt)
                            }
                            // -1 for non-HTTP failures.
                            HttpException(-1, msgTxt)
                        }
                    }

                    // Only the first key/cert error is retried.
                    if (
                        !attemptedKeyRecovery &&
                        Api.isKeyCertError(apiException.code, apiException.message)
                    ) {
                        // Set before the key calls, so the next pass starts with includeUserPubKey
                        // true.
                        attemptedKeyRecovery = true
                        // Forced new user pair; the result is not checked here.
                        KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                        // The next pass must refresh the server key.
                        KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                        // Restarts the loop.
                        continue
                    }

                    // Second or non-key errors are thrown.
                    throw apiException
                }
            }
            // Private-key message wins when the user private key is absent.
            val keyError = if (localPrivKey == null) {
                "本地私钥未找到或解析失败"
            } else {
                "服务器 PEM 公钥未找到或解析失败"
            }
            // Reached only when either key was missing after repair.
            Api.failKey(keyError)
        }
    } // End devBluetoothList

    /**
     * 下线设备（加密请求）
     *
     * 对应后端接口：/dev/device/remove
     */
    suspend fun devRemove(
        context: Context,
        params: Map<String, Any>
    ): String {
        // Logical path placed in the JSON.
        val url = "/dev/device/remove"
        // Fixed true, so warnings and alerts show.
        val showAlert = true
        // Logs path and params.
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")
        // One retry per call.
        var autoRebuilt = false
        // At most two passes.
        while (true) {
            // The user's public key is sent only for a freshly built key pair
            // that the server key refresh has not already registered.
            var includeUserPubKey = autoRebuilt
            // A missing pair is generated.
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                // Generated without forcing.
                if (!KeyStoreUtil.generateKeyPair("hck_rsa_user_key")) {
                    // Private-key message for the failed generation.
                    Api.failKey("本地私钥未找到或解析失败")
                }
                // New pair: send its public key.
                includeUserPubKey = true
            }
            // Server key from the private side.
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                // Refreshed when missing.
                if (!Api.refreshUserMemberKey(context)) {
                    // Server-key message for the failed refresh.
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                // After a refresh the user key is not sent.
                includeUserPubKey = false
            }
            // Re-read after repair.
            val serverKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            // The user private key decrypts the reply.
            val userPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            // Both keys must be present.
            if (serverKey == null || userPrivateKey == null) {
                // Private-key message wins when both are absent.
                Api.failKey(
                    if (userPrivateKey == null) "本地私钥未找到或解析失败"
                    else "服务器 PEM 公钥未找到或解析失败"
                )
            }
            // url, time and token first.
            val request = mutableMapOf<String, Any?>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            // Params may replace the base fields.
            request.putAll(params)
            // Public key added only when the flag is on.
            if (includeUserPubKey) {
                // Base64 of the local public key.
                val publicKey = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                // An empty string is not sent.
                if (publicKey.isNotEmpty()) {
                    request["user_pub_key"] = publicKey
                }
            }
            // Success returns; failures go to the catch.
            try {
                // Plain JSON including the token.
                val requestDataJson = Gson().toJson(request)
                // Encrypted with the private-side server key.
                val encryptedData = CryptUtil.encryptData(requestDataJson, serverKey)
                // Encrypted device id for the prefix.
                val deviceId = DeviceUtil.getEncryptDeviceId(context)
                // v01, encrypted device id, ciphertext.
                val body = "v01" + deviceId + encryptedData
                Log.d("HTTP_POST_BODY", deviceId)
                Log.d("HTTP_POST_BODY", encryptedData)
                Log.d("HTTP_POST_BODY", body)
                // Private post path on this base.
                val endpoint = "https://uapi.service.example" + "/proxy/app/post/private"
                // Response text or a thrown failure.
                val responseText = Api.postText(endpoint, body)
                // Logs the raw response.
                Log.d("ApiRequest", "Response: $responseText")
                // Envelope parse.
                val responseBody: MyResponseBody<String> =
                    Gson().fromJson(responseText, object : TypeToken<MyResponseBody<String>>() {}.type)
                // Nullable code read once.
                val code = responseBody.code
                // Failure test first: null becomes -1.
                if (code == null || code != 200) {
                    throw Api.HttpException(code ?: -1, responseBody.message ?: "")
                }
                // A 200 without data keeps code 200.
                val encryptedPayload = responseBody.data ?: throw Api.HttpException(code, responseBody.message ?: "")
                // Decrypted with the user private key.
                var plainText = CryptUtil.decryptData(encryptedPayload, userPrivateKey)
                Log.d("decryptData", plainText)
                // Unwrap only when the public key was sent.
                if (includeUserPubKey) {
                    plainText = Api.unwrapMemberPayload(plainText)
                }
                // Parsed as a JSON string value.
                return Gson().fromJson<Any>(plainText, object : TypeToken<String>() {}.type) as String
            } catch (error: Exception) {
                // Cancellation escapes.
                if (error is CancellationException) {
                    throw error
                }
                // The when's value becomes httpError.
                val httpError = when (error) {
                    is Api.HttpException -> {
                        when (error.code) {
                            // The five session codes clear the token and username and open login.
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            // 400500 takes no UI action.
                            400500 -> Unit
                            else -> if (showAlert && !Api.isKeyCertError(error.code, error.message)) {
                                // Warn only with showAlert and for errors outside the key/cert
                                // class.
                                SystemUtil.showWarn(context, error.message)
                            }
                        }
                        // Copy with the same code and message.
                        Api.HttpException(error.code, error.message)
                    }
                    else -> {
                        // Crypto faults become 400500.
                        if (Api.isCryptoFailure(error)) {
                            Api.HttpException(400500, "数据解密失败")
                        } else {
                            // Network text, message, or unknown-error text.
                            val message = if (isNetworkException(error)) {
                                "网络异常，请稍后重试"
                            } else {
                                error.message ?: "未知错误"
                            }
                            // Alert gated by showAlert.
                            if (showAlert) {
                                SystemUtil.alert(context, message)
                            }
                            // -1 for non-HTTP failures.
                            Api.HttpException(-1, message)
                        }
                    }
                }
                // Only the first key/cert error is retried.
                if (!autoRebuilt && Api.isKeyCertError(httpError.code, httpError.message)) {
                    // Forced new user pair; the result is not checked here.
                    KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                    // The next pass must refresh the server key.
                    KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                    // Marks the single retry.
                    autoRebuilt = true
                    // Restarts the loop.
                    continue
                }
                // Second or non-key errors are thrown.
                throw httpError
            }
        }
    }

    // Device-issue request: key checks, encrypted posting, response parsing and a single
    // retry after a key-certificate error.
    suspend fun devIssue(context: Context, params: Map<String, Any?>): DeviceIssueEntity {
        // Logical path placed in the JSON; this call uses the device pair and the public post
        // path.
        val url = "/dev/device/issue"
        // Fixed true, so warnings and alerts show.
        val showError = true
        // Logs path and params.
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")
        // One retry per call.
        var retriedAfterKeyCertError = false

        // At most two passes.
        while (true) {
            // Replacement is forced on the retry or when the device private key is gone.
            val refreshCert = retriedAfterKeyCertError ||
                KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null

            // Repair also runs when only the server key is missing, then with replace false.
            if (refreshCert || KeyStoreUtil.getSrvPublicKeyFromPublic() == null) {
                // A failed repair reports a message chosen after the attempt.
                if (!Api.ensureDeviceCert(context, refreshCert)) {
                    Api.failKey(
                        if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") != null) {
                            "服务器 PEM 公钥未找到或解析失败"
                        } else {
                            "本地私钥未找到或解析失败"
                        }
                    )
                }
            }

            // Re-read after repair.
            val publicKey = KeyStoreUtil.getSrvPublicKeyFromPublic()
            // Device private key that decrypts the reply.
            val privateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key")
            // Both keys must be present.
            if (publicKey == null || privateKey == null) {
                // Private-key message wins when both are absent.
                Api.failKey(
                    if (privateKey == null) {
                        "本地私钥未找到或解析失败"
                    } else {
                        "服务器 PEM 公钥未找到或解析失败"
                    }
                )
            }

            // url, time and token first.
            val requestBody = mutableMapOf<String, Any?>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            // Params may replace the base fields; with Gson's default settings, null values are
            // dropped from the JSON.
            requestBody.putAll(params)

            // The try-catch yields the failure; success returns from inside.
            val error = try {
                // Plain JSON including the token.
                val paramJson = Gson().toJson(requestBody)

                // Encrypted with the public-side server key.
                val encryptedData = CryptUtil.encryptData(paramJson, publicKey)
                // Encrypted device id for the prefix.
                val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                // v01, encrypted device id, ciphertext.
                val httpBody = "v01${encryptDeviceId}${encryptedData}"
                Log.d("HTTP_POST_BODY", encryptDeviceId)
                Log.d("HTTP_POST_BODY", encryptedData)
                Log.d("HTTP_POST_BODY", httpBody)

                // Public post path on this base.
                val responseText = Api.postText(
                    "https://api.example" + "/proxy/app/post/public",
                    httpBody
                )
                // Logs the raw response.
                Log.d("ApiRequest", "Response: $responseText")

                // Envelope parse.
                val body = Gson().fromJson<MyResponseBody<String>>(
                    responseText,
                    object : TypeToken<MyResponseBody<String>>() {}.type
                )
                // Nullable code read once.
                val responseCode = body.code
                // A null code fails this test and goes to 4434 with -1.
                if (responseCode == 200) {
                    // A 200 without data keeps code 200.
                    val dataAsString = body.data
                        ?: throw Api.HttpException(responseCode, body.message ?: "")
                    // Decrypted with the device private key.
                    val jsonString = CryptUtil.decryptData(dataAsString, privateKey)
                    Log.d("decryptData", jsonString)
                    // Parsed as DeviceIssueEntity with no unwrap step.
                    return Gson().fromJson<Any>(
                        jsonString,
                        object : TypeToken<DeviceIssueEntity>() {}.type
                    ) as DeviceIssueEntity
                } else {
                    // -1 stands in for a missing code.
                    throw Api.HttpException(responseCode ?: -1, body.message ?: "")
                }
            } catch (e: Exception) {
                // Cancellation escapes.
                if (e is CancellationException) {
                    throw e
                }

                // The when's value becomes error.
                when (e) {
                    is Api.HttpException -> {
                        when (e.code) {
                            // The five session codes clear the token and username and open login.
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }

                            // 400500 takes no UI action.
                            400500 -> { /* no-op */ }

                            else -> {
                                // Warn only with showError and for errors outside the key/cert
                                // class.
                                if (showError && !Api.isKeyCertError(e.code, e.message)) {
                                    SystemUtil.showWarn(context, e.message)
                                }
                            }
                        }
                        // Copy with the same code and message.
                        Api.HttpException(e.code, e.message)
                    }

                    else -> {
                        // Crypto faults become 400500.
                        if (Api.isCryptoFailure(e)) {
                            Api.HttpException(400500, "数据解密失败")
                        } else {
                            // Network text, message, or unknown-error text.
                            val message = if (isNetworkException(e)) "网络异常，请稍后重试" else e.message ?: "未知错误"
                            // Alert gated by showError.
                            if (showError) {
                                SystemUtil.alert(context, message)
                            }
                            // -1 for non-HTTP failures.
                            Api.HttpException(-1, message)
                        }
                    }
                }
            }

            // No renewal is done here; the next pass's refreshCert forces ensureDeviceCert with
            // replacement.
            if (!retriedAfterKeyCertError && Api.isKeyCertError(error.code, error.message)) {
                // Marks the single retry.
                retriedAfterKeyCertError = true
                // Restarts the loop.
                continue
            }

            // Second or non-key errors are thrown.
            throw error
        }
    }

    /**
     * 上报问题信息
     */
    suspend fun logIssueInfo(context: Context, params: Map<String, Any?>, showErrorToast: Boolean): DeviceLogEntity {
        // Logical path placed in the JSON; device pair, public post path.
        val url = "/log/iot/issue/info"
        // Logs path and params.
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")

        // One retry per call.
        var retriedAfterKeyRefresh = false
        // At most two passes.
        while (true) {
            // Replacement is forced on the retry or when the device private key is gone.
            val forceRefresh = retriedAfterKeyRefresh || KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null
            // Repair also runs when only the server key is missing.
            if (forceRefresh || KeyStoreUtil.getSrvPublicKeyFromPublic() == null) {
                // Replacement follows forceRefresh.
                val certReady = Api.ensureDeviceCert(context, forceRefresh)
                // A failed repair reports a message chosen after the attempt.
                if (!certReady) {
                    Api.failKey(
                        when {
                            // The private key is checked first.
                            KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null -> "本地私钥未找到或解析失败"
                            else -> "服务器 PEM 公钥未找到或解析失败"
                        }
                    )
                }
            }

            // Re-read after repair.
            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPublic()
            // Device private key that decrypts the reply.
            val localPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key")
            // Both keys must be present.
            if (srvPublicKey == null || localPrivateKey == null) {
                Api.failKey(
                    when {
                        // The private key is checked first, so it wins when both are absent.
                        localPrivateKey == null -> "本地私钥未找到或解析失败"
                        else -> "服务器 PEM 公钥未找到或解析失败"
                    }
                )
            }

            // url, time and token first.
            val requestData: MutableMap<String, Any?> = mutableMapOf(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            // Params may replace the base fields.
            requestData.putAll(params)

            // Outer try for the retry decision.
            try {
                // Inner try for mapping failures and UI.
                try {
                    // Plain JSON including the token.
                    val jsonData = Gson().toJson(requestData)
                    // Encrypted with the public-side server key.
                    val encryptedData =  CryptUtil.encryptData(jsonData, srvPublicKey)
                    // Encrypted device id for the prefix.
                    val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                    // v01, encrypted device id, ciphertext.
                    val body = "v01${encryptDeviceId}${encryptedData}"
                    Log.d("HTTP_POST_BODY", encryptDeviceId)
                    Log.d("HTTP_POST_BODY",encryptedData)
                    Log.d("HTTP_POST_BODY",body)

                    // Public post path on this base.
                    val requestUrl = "https://api.service.example" + "/proxy/app/post/public"
                    // Response text or a thrown failure.
                    val result = Api.postText(requestUrl, body)

                    // Logs the raw response.
                    Log.d("ApiRequest", "Response: $result")

                    // Explicit type so data stays a String.
                    val responseType = object : TypeToken<MyResponseBody<String>>() {}.type
                    // Envelope parse.
                    val responseBody = Gson().fromJson<MyResponseBody<String>>(result, responseType)
                    // A null code fails this test and goes to 4551 with -1.
                    if (responseBody.code == 200) {
                        // A 200 without data throws; the code is 200 here.
                        val dataStr = responseBody.data ?: throw HttpException(
                            responseBody.code ?: -1, responseBody.message ?: ""
                        )

                        // Decrypted with the device private key.
                        val decryptedData = CryptUtil.decryptData(dataStr, localPrivateKey)
                        Log.d("decryptData", decryptedData)
                        // Token for the single entity.
                        val resultType = object : TypeToken<DeviceLogEntity>() {}.type
                        // Parsed as DeviceLogEntity with no unwrap step.
                        return Gson().fromJson<Any>(decryptedData, resultType) as DeviceLogEntity
                    } else {
                        // -1 stands in for a missing code.
                        throw HttpException(responseBody.code ?: -1, responseBody.message ?: "")
                    }
                } catch (e: HttpException) {
                    when (e.code) {
                        // The five session codes clear the token and username and open login.
                        400103, 400503, 502000, 502006, 502012 -> {
                            // Token 失效，清除数据并跳转登录页
                            CommonUtil.clearToken()
                            CommonUtil.clearUsername()
                            Router.getInstance().navigateToLogin(context)
                        }
                        400500 -> {
                            // 数据解密失败
                        }
                        else -> {
                            // The caller's showErrorToast gates the warning; key/cert errors stay
                            // silent.
                            if (showErrorToast && !Api.isKeyCertError(e.code, e.message)) {
                                SystemUtil.showWarn(context, e.message)
                            }
                        }
                    }
                    // Copy rethrown to the outer catch.
                    throw HttpException(e.code, e.message)
                } catch (e: CancellationException) {
                    // Cancellation escapes both catches.
                    throw e
                } catch (e: Exception) {
                    // Crypto faults become 400500 and skip the alert.
                    if (Api.isCryptoFailure(e)) {
                        throw HttpException(400500, "数据解密失败")
                    }
                    // 其他异常
                    val errorMessage = if (isNetworkException(e)) "网络异常，请稍后重试" else (e.message ?: "未知错误")
                    // Alert gated by the caller's flag.
                    if (showErrorToast) {
                        SystemUtil.alert(context, errorMessage)
                    }
                    // -1 for non-HTTP failures.
                    throw HttpException(-1, errorMessage)
                }
            } catch (e: HttpException) {
                // 密钥证书错误时强制刷新证书后重试一次
                if (retriedAfterKeyRefresh || !Api.isKeyCertError(e.code, e.message)) {
                    // Second or non-key errors are thrown.
                    throw e
                }
                // The next pass forces a certificate replacement.
                retriedAfterKeyRefresh = true
            }
        }
    }

    /**
     * Pages the issue log through the public post path with the device key pair.
     */
    suspend fun logIssueList(context: Context, params: Map<String, Any?>): List<DeviceLogEntity> {
        // Logical path placed in the JSON.
        val url = "/log/issue/pager/data"
        // Fixed true, so warnings and alerts show.
        val showError = true
        // Fixed false, so no unwrap.
        val needUnwrapMember = false
        // Logs path and params.
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")
        // One retry per call.
        var retried = false
        // At most two passes.
        while (true) {
            // 本地私钥缺失或已重试时强制重新获取设备证书
            val forceCert = retried || KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null
            // Repair when forced or when the server key is missing.
            if (forceCert || KeyStoreUtil.getSrvPublicKeyFromPublic() == null) {
                // Replacement follows forceCert.
                if (!Api.ensureDeviceCert(context, forceCert)) {
                    // A failed repair reports a message chosen after the attempt.
                    Api.failKey(
                        if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") != null) "服务器 PEM 公钥未找到或解析失败"
                        else "本地私钥未找到或解析失败"
                    )
                }
            }

            // Re-read after repair.
            val srvPublicKeyFromPublic = KeyStoreUtil.getSrvPublicKeyFromPublic()
            // Device private key that decrypts the reply.
            val localPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key")
            // Both keys must be present.
            if (srvPublicKeyFromPublic == null || localPrivateKey == null) {
                // Private-key message wins when both are absent.
                Api.failKey(
                    if (localPrivateKey == null) "本地私钥未找到或解析失败"
                    else "服务器 PEM 公钥未找到或解析失败"
                )
            }

            // url, time and token first.
            val map = mutableMapOf<String, Any?>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            // Params may replace the base fields.
            map.putAll(params)

            // Outer try for the retry decision.
            try {
                // Inner try for mapping failures and UI.
                try {
                    // Plain JSON including the token.
                    val json = Gson().toJson(map)
                    // Encrypted with the public-side server key.
                    val encryptData = CryptUtil.encryptData(json, srvPublicKeyFromPublic)
                    // Encrypted device id for the prefix.
                    val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                    // The version tag, held in a local here.
                    val version = "v01"
                    // Tag, encrypted device id, ciphertext.
                    val requestBody = version + encryptDeviceId + encryptData

                    // Logs the three body parts.
                    Log.d("HTTP_POST_BODY", encryptDeviceId)
                    Log.d("HTTP_POST_BODY", encryptData)
                    Log.d("HTTP_POST_BODY", requestBody)

                    // Public post path on this base.
                    val response = Api.postText("https://api.vendor.example/proxy/app/post/public", requestBody)
                    // Logs the raw response.
                    Log.d("ApiRequest", "Response: $response")

                    // Envelope parse.
                    val body: MyResponseBody<String> =
                        Gson().fromJson(response, object : TypeToken<MyResponseBody<String>>() {}.type)
                    // Nullable code read once.
                    val code = body.code
                    // Null or non-200 codes go to 4660.
                    if (code != null && code == 200) {
                        // A 200 without data keeps code 200.
                        val encryptedDataStr = body.data ?: throw Api.HttpException(code, body.message ?: "")

                        // Decrypted with the device private key.
                        var decryptData = CryptUtil.decryptData(encryptedDataStr, localPrivateKey)
                        Log.d("decryptData", decryptData)

                        // Always false here.
                        if (needUnwrapMember) {
                            decryptData = Api.unwrapMemberPayload(decryptData)
                        }
                        // Parsed as a list of DeviceLogEntity.
                        return Gson().fromJson<Any?>(
                            decryptData,
                            object : TypeToken<List<DeviceLogEntity>>() {}.type
                        ) as List<DeviceLogEntity>
                    }
                    // -1 stands in for a missing code.
                    throw Api.HttpException(code ?: -1, body.message ?: "")
                } catch (e: Exception) {
                    // Cancellation escapes both catches.
                    if (e is CancellationException) {
                        throw e
                    }
                    // HTTP errors from the envelope checks or helpers.
                    if (e is Api.HttpException) {
                        when (e.code) {
                            // The five session codes clear the token and username and open login.
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            400500 -> {}
                            else -> if (showError && !Api.isKeyCertError(e.code, e.message)) {
                                // Warn only with showError and for errors outside the key/cert
                                // class.
                                SystemUtil.showWarn(context, e.message)
                            }
                        }
                        // Copy rethrown to the outer catch.
                        throw Api.HttpException(e.code, e.message)
                    }
                    // Crypto faults become 400500 and skip the alert.
                    if (Api.isCryptoFailure(e)) {
                        throw Api.HttpException(400500, "数据解密失败")
                    }
                    // Network text, message, or unknown-error text.
                    val message = if (isNetworkException(e)) "网络异常，请稍后重试" else e.message ?: "未知错误"
                    // Alert gated by showError.
                    if (showError) {
                        SystemUtil.alert(context, message)
                    }
                    // -1 for non-HTTP failures.
                    throw Api.HttpException(-1, message)
                }
            } catch (e: Api.HttpException) {
                // 密钥/证书错误时只重试一次
                if (retried || !Api.isKeyCertError(e.code, e.message)) {
                    // Second or non-key errors are thrown.
                    throw e
                }
                // The next pass forces a certificate replacement.
                retried = true
            }
        }
    }

    /**
     * Device key alias used by devArgsList; the other methods write the same literal inline.
     */
    private const val KEY_STORE_ALIAS = "hck_rsa_key"

    /**
     * Lists device arguments through the public post path with the device key pair; params may be
     * null.
     */
    suspend fun devArgsList(context: Context, params: Map<String, Any?>?): List<DeviceArgsEntity> {
        // Logical path placed in the JSON.
        val url = "/dev/args/list"
        // Fixed true, so warnings and alerts show.
        val showError = true
        // Logs path and params.
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")

        // A key/certificate error triggers one retry with a forced certificate refresh.
        var retried = false
        // At most two passes.
        while (true) {
            // Replacement is forced on the retry or when the device private key is gone.
            val forceRefresh = retried || KeyStoreUtil.getLocalPrivateKey(KEY_STORE_ALIAS) == null
            // Repair also runs when only the server key is missing.
            if (forceRefresh || KeyStoreUtil.getSrvPublicKeyFromPublic() == null) {
                // A failed repair reports a message chosen after the attempt.
                if (!Api.ensureDeviceCert(context, forceRefresh)) {
                    Api.failKey(
                        if (KeyStoreUtil.getLocalPrivateKey(KEY_STORE_ALIAS) != null) "服务器 PEM 公钥未找到或解析失败"
                        else "本地私钥未找到或解析失败"
                    )
                }
            }

            // Re-read after repair.
            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPublic()
            // Device private key that decrypts the reply.
            val localPrivateKey = KeyStoreUtil.getLocalPrivateKey(KEY_STORE_ALIAS)
            // Both keys must be present.
            if (srvPublicKey == null || localPrivateKey == null) {
                // Private-key message wins when both are absent.
                Api.failKey(
                    if (localPrivateKey == null) "本地私钥未找到或解析失败"
                    else "服务器 PEM 公钥未找到或解析失败"
                )
            }

            // url, time and token first.
            val payload = mutableMapOf<String, Any?>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            // Null params is skipped; given entries may replace the base fields.
            if (params != null) {
                payload.putAll(params)
            }

            // Outer try for the retry decision.
            try {
                // Inner try for mapping failures and UI.
                try {
                    // Plain JSON including the token.
                    val json = Gson().toJson(payload)
                    // Encrypted with the public-side server key.
                    val encrypted = CryptUtil.encryptData(json, srvPublicKey)
                    // Encrypted device id for the prefix.
                    val deviceId = DeviceUtil.getEncryptDeviceId(context)
                    // Body layout: version prefix, encrypted device id, encrypted payload.
                    val body = "v01" + deviceId + encrypted
                    // Logs the three body parts.
                    Log.d("HTTP_POST_BODY", deviceId)
                    Log.d("HTTP_POST_BODY", encrypted)
                    Log.d("HTTP_POST_BODY", body)

                    // Public post path on this base.
                    val response = Api.postText("https://api.app.example" + "/proxy/app/post/public", body)
                    // Logs the raw response.
                    Log.d("ApiRequest", "Response: $response")

                    // Explicit type so data stays a String.
                    val type = object : TypeToken<MyResponseBody<String>>() {}.type
                    // Envelope parse.
                    val responseBody: MyResponseBody<String> = Gson().fromJson(response, type)
                    // Nullable code read once.
                    val code = responseBody.code
                    // Null or non-200 codes go to 4763.
                    if (code != null && code == 200) {
                        // A 200 without data keeps code 200.
                        val data = responseBody.data
                            ?: throw Api.HttpException(code, responseBody.message ?: "")
                        // Decrypted with the device private key.
                        val decrypted = CryptUtil.decryptData(data, localPrivateKey)
                        Log.d("decryptData", decrypted)
                        // Parsed as a list of DeviceArgsEntity with no unwrap step.
                        return Gson().fromJson<List<DeviceArgsEntity>>(
                            decrypted,
                            object : TypeToken<List<DeviceArgsEntity>>() {}.type
                        ) as List<DeviceArgsEntity>
                    }
                    // -1 stands in for a missing code.
                    throw Api.HttpException(code ?: -1, responseBody.message ?: "")
                } catch (e: Exception) {
                    // Cancellation escapes both catches.
                    if (e is CancellationException) {
                        throw e
                    }
                    // HTTP errors from the envelope checks or helpers.
                    if (e is Api.HttpException) {
                        when (e.code) {
                            // The five session codes clear the token and username and open login.
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            400500 -> {}
                            else -> {
                                // Warn only with showError and for errors outside the key/cert
                                // class.
                                if (showError && !Api.isKeyCertError(e.code, e.message)) {
                                    SystemUtil.showWarn(context, e.message)
                                }
                            }
                        }
                        // Copy rethrown to the outer catch.
                        throw Api.HttpException(e.code, e.message)
                    }
                    // Crypto faults become 400500 and skip the alert.
                    if (Api.isCryptoFailure(e)) {
                        throw Api.HttpException(400500, "数据解密失败")
                    }
                    // Network text, message, or unknown-error text.
                    val message = if (isNetworkException(e)) {
                        "网络异常，请稍后重试"
                    } else {
                        e.message ?: "未知错误"
                    }
                    // Alert gated by showError.
                    if (showError) {
                        SystemUtil.alert(context, message)
                    }
                    // -1 for non-HTTP failures.
                    throw Api.HttpException(-1, message)
                }
            } catch (e: Api.HttpException) {
                // Second or non-key errors are thrown.
                if (retried || !Api.isKeyCertError(e.code, e.message)) {
                    throw e
                }
                // The next pass forces a certificate replacement.
                retried = true
            }
        }
    }

    /**
     * 设备参数信息：/dev/args/info
     * 确保设备证书与密钥可用后加密提交请求并解密返回，密钥/证书错误时重试一次
     */
    suspend fun devArgsInfo(context: Context, data: Map<String, Any>): DeviceArgsEntity {
        // Logical path placed in the JSON.
        val url = "/dev/args/info"
        // Logs path and data.
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $data")

        // 约束：失败最多重试 1 次，并且只在密钥/证书相关错误时重试，其他错误直接抛出
        var retryCount = 0
        // At most two passes.
        while (true) {
            // 必要时获取设备证书，重试或本地私钥缺失时强制重新获取
            val forceFetch = retryCount > 0 ||
                KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null

            // Repair when forced or when the server key is missing.
            if (forceFetch || KeyStoreUtil.getSrvPublicKeyFromPublic() == null) {
                // Replacement follows forceFetch.
                val ok = Api.ensureDeviceCert(context, forceFetch)
                // A failed repair reports a message chosen after the attempt.
                if (!ok) {
                    // The private key is checked first.
                    val r = if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败"
                    // The chosen message goes to failKey.
                    Api.failKey(r)
                }
            }

            // Re-read after repair.
            val srvPub = KeyStoreUtil.getSrvPublicKeyFromPublic()
            // Device private key that decrypts the reply.
            val localPriv = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key")
            // Both keys must be present.
            if (srvPub == null || localPriv == null) {
                // Private-key message wins when both are absent.
                Api.failKey(if (localPriv == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败")
            }

            // 请求数据构建
            val requestData = mutableMapOf<String, Any>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            ).apply { putAll(data) }

            // Outer try for the retry decision.
            try {
                // Inner try for mapping failures and UI.
                try {
                    // Plain JSON including the token.
                    val dataJson = Gson().toJson(requestData)
                    // Encrypted with the public-side server key.
                    val encryptedDataBase64 = CryptUtil.encryptData(dataJson, srvPub)

                    // Encrypted device id for the prefix.
                    val deviceId = DeviceUtil.getEncryptDeviceId(context)

                    // v01, encrypted device id, ciphertext.
                    val encryptedParams = "v01$deviceId$encryptedDataBase64"
                    // Logs the three body parts.
                    Log.d("HTTP_POST_BODY", deviceId)
                    Log.d("HTTP_POST_BODY", encryptedDataBase64)
                    Log.d("HTTP_POST_BODY", encryptedParams)

                    // 发送请求
                    val finalUrl = "https://api.service.example/proxy/app/post/public"
                    // Public post path on this base.
                    val raw = Api.postText(finalUrl, encryptedParams)
                    // Logs the raw response.
                    Log.d("ApiRequest", "Response: $raw")
                    // Envelope parse.
                    val myBody = Gson().fromJson<MyResponseBody<String>>(raw, object : TypeToken<MyResponseBody<String>>() {}.type)
                    // Nullable code read once.
                    val code = myBody.code
                    // Null or non-200 codes go to 4876.
                    if (code != null && code == 200) {
                        // 处理加密响应
                        var responseData = myBody.data
                            ?: throw Api.HttpException(code, myBody.message ?: "")

                        // 解密响应
                        responseData = CryptUtil.decryptData(responseData, localPriv)
                        // Logs the decrypted JSON.
                        Log.d("decryptData", responseData)

                        // member/* 返回体需要再解包
                        if (url.startsWith("/member/")) {
                            responseData = Api.unwrapMemberPayload(responseData)
                        }

                        // Parsed as DeviceArgsEntity; null fails the cast.
                        return Gson().fromJson<Any>(responseData, object : TypeToken<DeviceArgsEntity>() {}.type) as DeviceArgsEntity
                    } else {
                        // -1 stands in for a missing code.
                        throw Api.HttpException(code ?: -1, myBody.message ?: "")
                    }
                } catch (e: CancellationException) {
                    // Cancellation escapes both catches.
                    throw e
                } catch (e: Exception) {
                    // HTTP errors from the envelope checks or helpers.
                    if (e is Api.HttpException) {
                        when (e.code) {
                            /** token失效 */
                            400103,
                            400503,
                            502000,
                            502006,
                            502012 -> {
                                // Clears the token, then the username, then opens login.
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            400500 -> {
                                // 数据解密失败，不提示
                            }
                            else -> {
                                // No flag gates this warning; key/cert errors stay silent.
                                if (!Api.isKeyCertError(e.code, e.message)) {
                                    SystemUtil.showWarn(context, e.message)
                                }
                            }
                        }
                        // Copy rethrown to the outer catch.
                        throw Api.HttpException(e.code, e.message)
                    }
                    // Crypto faults become 400500 and skip the alert.
                    if (Api.isCryptoFailure(e)) {
                        throw Api.HttpException(400500, "数据解密失败")
                    }
                    // Network text, message, or unknown-error text.
                    val msg = if (isNetworkException(e)) "网络异常，请稍后重试" else e.message ?: "未知错误"
                    // Always alerts for non-HTTP failures.
                    SystemUtil.alert(context, msg)
                    // -1 for non-HTTP failures.
                    throw Api.HttpException(-1, msg)
                }
            } catch (err: Api.HttpException) {
                // Only the first key/cert error is retried; the count then forces replacement.
                if (retryCount <= 0 && Api.isKeyCertError(err.code, err.message)) {
                    // The next pass forces a certificate replacement.
                    retryCount++
                    continue
                }
                // Second or non-key errors are thrown.
                throw err
            }
        }
    }

    // 核心请求流程
    suspend fun devArgsIssue(context: Context, params: Map<String, Any>): DeviceIssueEntity {
        // Logical path placed in the JSON; device pair, public post path.
        val url = "/dev/args/issue"
        // Logs path and params.
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")
        // One retry per call.
        var forced = false
        // At most two passes.
        while (true) {
            // Replacement is forced on the retry or when the device private key is gone.
            val needKeyCert = forced || KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null
            // Repair also runs when only the server key is missing.
            if (needKeyCert || KeyStoreUtil.getSrvPublicKeyFromPublic() == null) {
                // A failed repair reports a message chosen after the attempt.
                if (!Api.ensureDeviceCert(context, needKeyCert)) {
                    Api.failKey(
                        if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") != null) "服务器 PEM 公钥未找到或解析失败"
                        else "本地私钥未找到或解析失败"
                    )
                }
            }
            // Re-read after repair.
            val serverPublicKey = KeyStoreUtil.getSrvPublicKeyFromPublic()
            // Device private key that decrypts the reply.
            val localPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key")

            // Both keys must be present.
            if (serverPublicKey == null || localPrivateKey == null) {
                // Private-key message wins when both are absent.
                Api.failKey(
                    if (localPrivateKey == null) "本地私钥未找到或解析失败"
                    else "服务器 PEM 公钥未找到或解析失败"
                )
            }

            // 构建请求数据
            val requestData = mutableMapOf<String, Any?>().apply {
                put("url", url)
                put("time", System.currentTimeMillis())
                put("token", CommonUtil.getToken())
                // Params go in last and may replace the base fields.
                putAll(params)
            }

            // Outer try for the retry decision.
            try {
                // Inner try for mapping failures and UI.
                try {
                    // Plain JSON including the token.
                    val jsonData = Gson().toJson(requestData)

                    // 加密数据
                    val encryptedData = CryptUtil.encryptData(jsonData, serverPublicKey)
                    // Encrypted device id for the prefix.
                    val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)

                    // 构建POST请求体
                    val postBody = "v01$encryptDeviceId$encryptedData"
                    // Logs the three body parts.
                    Log.d("HTTP_POST_BODY", encryptDeviceId)
                    Log.d("HTTP_POST_BODY", encryptedData)
                    Log.d("HTTP_POST_BODY", postBody)

                    // 发送请求
                    val postUrl = "https://api.service.example/proxy/app/post/public"
                    // Public post path on this base.
                    val responseBody = Api.postText(postUrl, postBody)

                    // Logs the raw response.
                    Log.d("ApiRequest", "Response: $responseBody")

                    // 解析响应
                    val responseType = object : TypeToken<MyResponseBody<String>>() {}.type
                    // Envelope parse.
                    val postResult = Gson().fromJson<MyResponseBody<String>>(responseBody, responseType)
                    // Nullable code read once.
                    val code = postResult.code

                    // Null or non-200 codes go to 4991.
                    if (code != null && code == 200) {
                        // A 200 without data keeps code 200.
                        val encryptData = postResult.data
                            ?: throw HttpException(code, postResult.message ?: "")
                        // Decrypted with the device private key.
                        val decryptedData = CryptUtil.decryptData(encryptData, localPrivateKey)

                        // Logs the decrypted JSON.
                        Log.d("decryptData", decryptedData)

                        // Parsed as DeviceIssueEntity with no unwrap step.
                        return Gson().fromJson<DeviceIssueEntity>(
                            decryptedData,
                            object : TypeToken<DeviceIssueEntity>() {}.type
                        ) as DeviceIssueEntity
                    } else {
                        // -1 stands in for a missing code.
                        throw HttpException(code ?: -1, postResult.message ?: "")
                    }
                } catch (e: Exception) {
                    // Cancellation escapes both catches.
                    if (e is CancellationException) throw e
                    // Every branch throws, sending the error to the outer catch.
                    when (e) {
                        is HttpException -> {
                            // The five session codes clear the token and username and open login.
                            when (e.code) {
                                400103, 400503, 502000, 502006, 502012 -> {
                                    CommonUtil.clearToken()
                                    CommonUtil.clearUsername()
                                    // Reaches the router through its instance property.
                                    Router.instance.navigateToLogin(context)
                                }
                                400500 -> {
                                }
                                else -> {
                                    // No flag gates this warning; key/cert errors stay silent.
                                    if (!Api.isKeyCertError(e.code, e.message)) {
                                        SystemUtil.showWarn(context, e.message)
                                    }
                                }
                            }
                            // Copy rethrown to the outer catch.
                            throw HttpException(e.code, e.message)
                        }
                        else -> {
                            // Crypto faults become 400500 and skip the alert.
                            if (Api.isCryptoFailure(e)) {
                                throw HttpException(400500, "数据解密失败")
                            }
                            // Network text, message, or unknown-error text.
                            val message = if (isNetworkException(e)) {
                                "网络异常，请稍后重试"
                            } else {
                                e.message ?: "未知错误"
                            }
                            // Always alerts for non-HTTP failures.
                            SystemUtil.alert(context, message)
                            // -1 for non-HTTP failures.
                            throw HttpException(-1, message)
                        }
                    }
                }
            } catch (e: HttpException) {
                // 密钥证书错误时强制刷新证书并重试一次
                if (forced || !Api.isKeyCertError(e.code, e.message)) throw e
                // The next pass forces a certificate replacement.
                forced = true
            }
        }
    }

    /**
     * Log tag used by devInspectSave; the other methods write the same literal inline.
     */
    private const val TAG_HTTP_POST = "HTTP_POST_SRV_KEY"

    /**
     * The -1 code devInspectSave uses for a missing envelope code and for non-HTTP failures.
     */
    private const val CODE_NETWORK = -1

    // Posts the inspection data encrypted with the server public key and decrypts the reply
    // with the local private key. A key/certificate error triggers one retry with a fresh cert.
    suspend fun devInspectSave(context: Context, params: Map<String, Any>): String {
        // Logical path placed in the JSON.
        val urlPath = "/fix/inspect/save"
        // Logs path and params.
        Log.d(TAG_HTTP_POST, "url: $urlPath, data: $params")
        // One retry per call.
        var retried = false
        // At most two passes.
        while (true) {
            // Replacement is forced on the retry or when the device private key is gone.
            val needCert = retried || KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null
            // Repair also runs when only the server key is missing.
            if (needCert || KeyStoreUtil.getSrvPublicKeyFromPublic() == null) {
                // A failed repair reports a message chosen after the attempt.
                if (!Api.ensureDeviceCert(context, needCert)) {
                    Api.failKey(
                        if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败"
                    )
                }
            }
            // Re-read after repair.
            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPublic()
            // Device private key that decrypts the reply.
            val localPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key")
            // Both keys must be present.
            if (srvPublicKey == null || localPrivateKey == null) {
                // Private-key message wins when both are absent.
                Api.failKey(
                    if (localPrivateKey == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败"
                )
            }

            // url, time and token first.
            val data: MutableMap<String, Any?> = mutableMapOf(
                "url" to urlPath,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            // Params may replace the base fields.
            data.putAll(params)

            // Outer try for the retry decision.
            try {
                // Inner try for mapping failures and UI.
                try {
                    // Plain JSON including the token.
                    val json = Gson().toJson(data)
                    // Encrypted with the public-side server key.
                    val encryptedContent = CryptUtil.encryptData(json, srvPublicKey)
                    // Encrypted device id for the prefix.
                    val encryptedDeviceId = DeviceUtil.getEncryptDeviceId(context)
                    // v01, encrypted device id, ciphertext.
                    val requestBody = "v01$encryptedDeviceId$encryptedContent"

                    Log.d("HTTP_POST_BODY", encryptedDeviceId)
                    Log.d("HTTP_POST_BODY", encryptedContent)
                    Log.d("HTTP_POST_BODY", requestBody)

                    // Public post path on this base.
                    val url = "https://uapi.service.example" + "/proxy/app/post/public"
                    // Response text or a thrown failure.
                    val body = Api.postText(url, requestBody)
                    // Logs the raw response.
                    Log.d("ApiRequest", "Response: $body")

                    // Envelope parse.
                    val responseBody: MyResponseBody<String> =
                        Gson().fromJson(body, object : TypeToken<MyResponseBody<String>>() {}.type)
                    // Nullable code read once.
                    val res = responseBody.code
                    // Null or non-200 codes go to 5095.
                    if (res != null && res == 200) {
                        // A 200 without data keeps code 200.
                        val encryptedData = responseBody.data
                            ?: throw Api.HttpException(res, responseBody.message ?: "")
                        // Decrypted with the device private key.
                        val decrypted = CryptUtil.decryptData(encryptedData, localPrivateKey)
                        Log.d("decryptData", decrypted)

                        // Parsed as a JSON string value with no unwrap step.
                        return Gson().fromJson<Any>(decrypted, object : TypeToken<String>() {}.type) as String
                    }
                    // CODE_NETWORK stands in for a missing code.
                    throw Api.HttpException(res ?: CODE_NETWORK, responseBody.message ?: "")
                } catch (e: CancellationException) {
                    // Cancellation escapes both catches.
                    throw e
                } catch (e: Api.HttpException) {
                    // HTTP errors from the envelope checks or helpers.
                    when (e.code) {
                        // The five session codes clear the token and username and open login.
                        400103, 400503, 502000, 502006, 502012 -> {
                            CommonUtil.clearToken()
                            CommonUtil.clearUsername()
                            Router.getInstance().navigateToLogin(context)
                        }

                        // 400500 takes no UI action.
                        400500 -> Unit
                        else -> if (!Api.isKeyCertError(e.code, e.message)) {
                            // No flag gates this warning; key/cert errors stay silent.
                            SystemUtil.showWarn(context, e.message)
                        }
                    }
                    // Copy rethrown to the outer catch.
                    throw Api.HttpException(e.code, e.message)
                } catch (e: Exception) {
                    // Crypto faults become 400500 and skip the alert.
                    if (Api.isCryptoFailure(e)) {
                        throw Api.HttpException(400500, "数据解密失败")
                    }
                    // Network text, message, or unknown-error text.
                    val errMsg = if (isNetworkException(e)) "网络异常，请稍后重试" else e.message ?: "未知错误"
                    // Always alerts for non-HTTP failures.
                    SystemUtil.alert(context, errMsg)
                    // Non-HTTP failures carry CODE_NETWORK.
                    throw Api.HttpException(CODE_NETWORK, errMsg)
                }
            } catch (e: Api.HttpException) {
                // Second or non-key errors are thrown.
                if (retried || !Api.isKeyCertError(e.code, e.message)) {
                    throw e
                }
                // The next pass forces a certificate replacement.
                retried = true
            }
        }
    }

    // 上报 /log/dev/open 日志
    suspend fun logDevOpen(context: Context, params: Map<String, Any?>): String {
        // One retry per call.
        var retried = false
        // 是否需要把用户公钥回传给服务器
        var needSyncUserPem = false
        // Fixed false: no warning or alert, though the five session codes still clear the session.
        val showErrorAlert = false
        // Logs path and params.
        Log.d("HTTP_POST_SRV_KEY", "url: /log/dev/open, data: $params")

        // At most two passes.
        while (true) {
            // 1) 确保本地存在“用户私钥”
            val userPrivateExists = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") != null
            // A missing pair is generated.
            if (!userPrivateExists) {
                // Generated without forcing.
                val ok = KeyStoreUtil.generateKeyPair("hck_rsa_user_key")
                // Private-key message for the failed generation.
                if (!ok) Api.failKey("本地私钥未找到或解析失败")
                // New pair: send its public key; the flag also persists across passes.
                needSyncUserPem = true
            }
            // 2) 确保本地存在“服务器PEM公钥”（用于加密发给服务器的数据）
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                // Server key refreshed when missing.
                val refreshed = Api.refreshUserMemberKey(context)
                // Server-key message for the failed refresh.
                if (!refreshed) Api.failKey("服务器 PEM 公钥未找到或解析失败")
                // 刷新成功后不再回传用户公钥
                needSyncUserPem = false
            }
            // Re-read after repair.
            val srvPublic = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            // The user private key decrypts the reply.
            val userPrivate = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            // Both keys must be present.
            if (srvPublic == null || userPrivate == null) {
                // Private-key message wins when both are absent.
                Api.failKey(if (userPrivate == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败")
            }

            // Base joined with the private post path at 5188.
            val baseUrl = "https://api.example"

            // 3) 组装业务参数（url/时间戳/token + 业务字段）
            val payload: MutableMap<String, Any?> = mutableMapOf(
                "url" to "/log/dev/open",
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            // Params may replace the base fields.
            payload.putAll(params)
            // 把用户公钥一并发送
            if (needSyncUserPem) {
                // Base64 of the local public key.
                val userPubBase64 = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                // An empty string is not sent.
                if (userPubBase64.isNotEmpty()) {
                    payload["user_pub_key"] = userPubBase64
                }
            }
            // Success returns; failures go to the catch.
            try {
                val payloadJson = Gson().toJson(payload)

                // 4) 用服务器公钥加密业务明文 -> 密文 e
                val encrypted = CryptUtil.encryptData(payloadJson, srvPublic)
                // 5) 加密设备公开编号
                val pubEncryptId = DeviceUtil.getEncryptDeviceId(context)
                // 6) poststr 拼接: v01 + pub_encrypt_id + e
                val poststr = "v01" + pubEncryptId + encrypted
                // Logs the three body parts.
                Log.d("HTTP_POST_BODY", pubEncryptId)
                Log.d("HTTP_POST_BODY", encrypted)
                Log.d("HTTP_POST_BODY", poststr)

                // 7) 发送到 /proxy/app/post/private
                val apiUrl = baseUrl + "/proxy/app/post/private"
                // Response text or a thrown failure.
                val raw = Api.postText(apiUrl, poststr)
                // Logs the raw response.
                Log.d("ApiRequest", "Response: $raw")

                // 8) 服务器返回（MyResponseBody）。若 code==200，data 是密文
                val env = Gson().fromJson<MyResponseBody<String>>(raw, object : TypeToken<MyResponseBody<String>>() {}.type)
                // Nullable code read once.
                val code = env.code
                // Null or non-200 codes go to 5205.
                if (code != null && code == 200) {
                    // A 200 without data keeps code 200.
                    val encB64 = env.data ?: throw Api.HttpException(code, env.message ?: "")
                    // 9) 用“用户私钥”解密
                    var plain = CryptUtil.decryptData(encB64, userPrivate)
                    // Logs the decrypted JSON.
                    Log.d("decryptData", plain)
                    // Unwrap only when the public key was sent.
                    if (needSyncUserPem) {
                        plain = Api.unwrapMemberPayload(plain)
                    }
                    // Parsed as a JSON string value.
                    return Gson().fromJson<String>(plain, object : TypeToken<String>() {}.type) as String
                } else {
                    // -1 stands in for a missing code.
                    throw Api.HttpException(code ?: -1, env.message ?: "")
                }

            } catch (e: Exception) {
                // Cancellation escapes.
                if (e is CancellationException) throw e
                // The when's value becomes http.
                val http = when {
                    e is Api.HttpException -> {
                        when (e.code) {
                            // 清除 token 与用户名并跳转到登录页
                            400103, 400503, 502000, 502006, 502012 -> {
                                // Clears the token, then the username, then opens login.
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            // 数据解密失败：不提示
                            400500 -> {

                            }
                            else -> {
                                // Never reached in practice, because showErrorAlert is fixed
                                // false.
                                if (showErrorAlert && !Api.isKeyCertError(e.code, e.message)) {
                                    SystemUtil.showWarn(context, e.message)
                                }
                            }
                        }
                        // Copy with the same code and message.
                        Api.HttpException(e.code, e.message)
                    }
                    Api.isCryptoFailure(e) -> {
                        // Crypto faults become 400500.
                        Api.HttpException(400500, "数据解密失败")
                    }
                    else -> {
                        // Network text, message, or unknown-error text.
                        val msg = if (isNetworkException(e)) "网络异常，请稍后重试" else (e.message ?: "未知错误")
                        // Alert gated by the fixed false flag.
                        if (showErrorAlert) SystemUtil.alert(context, msg)
                        // -1 for non-HTTP failures.
                        Api.HttpException(-1, msg)
                    }
                }

                // Only the first key/cert error is retried.
                if (!retried && Api.isKeyCertError(http.code, http.message)) {
                    // 重新生成“用户密钥对”，清除本地缓存的服务器PEM，然后重试一次
                    KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                    // The next pass must refresh the server key, which resets needSyncUserPem if
                    // the cache is empty.
                    KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                    // Marks the single retry.
                    retried = true
                    // Asks for the public key on the retry.
                    needSyncUserPem = true
                    // Restarts the loop.
                    continue
                }
                // Second or non-key errors are thrown.
                throw http
            }
        }
    }

    // 页面访问埋点上报（静默，不弹提示）
    suspend fun logUserVisit(context: Context, params: Map<String, Any>): String {
        // Logical path placed in the JSON; device pair, public post path.
        val url = "/log/user/visit"
        // Fixed false: no warning or alert, though the five session codes still clear the session.
        val showFailureAlert = false
        // Fixed false, so no unwrap.
        val unwrapMember = false
        // Logs path and params.
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")

        // A key or certificate error is retried once with a forced certificate refresh
        var attemptPublicKeyRepair = false
        // At most two passes.
        while (true) {
            // Read once per pass to decide on a forced certificate.
            val localKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key")
            val needRefreshServerPublicKey = attemptPublicKeyRepair || localKey == null
            // A forced pass always calls ensureDeviceCert(context, true); otherwise a cached
            // server key is enough.
            val serverKeyReady = if (needRefreshServerPublicKey) {
                Api.ensureDeviceCert(context, true)
            } else {
                // ensureDeviceCert(context, false) runs only when the server key is missing.
                KeyStoreUtil.getSrvPublicKeyFromPublic() != null || Api.ensureDeviceCert(context, false)
            }

            // Reached only when ensureDeviceCert reports failure.
            if (!serverKeyReady) {
                Api.failKey(
                    if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") != null) {
                        "服务器 PEM 公钥未找到或解析失败"
                    } else {
                        "本地私钥未找到或解析失败"
                    }
                )
            }

            // Re-read after repair.
            val srvKey = KeyStoreUtil.getSrvPublicKeyFromPublic()
            // Device private key that decrypts the reply.
            val privKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key")

            // Both keys must be present.
            if (srvKey == null || privKey == null) {
                Api.failKey(
                    if (privKey == null) {
                        "本地私钥未找到或解析失败"
                    } else {
                        "服务器 PEM 公钥未找到或解析失败"
                    }
                )
            }

            // url, time and token first.
            val mutableData = mutableMapOf<String, Any?>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            // Params may replace the base fields.
            mutableData.putAll(params)

            // Outer try for the retry decision.
            try {
                // Inner try for mapping failures.
                try {
                    // Plain JSON including the token.
                    val dataJson = Gson().toJson(mutableData)
                    // Encrypted with the public-side server key.
                    val bodyEnc = CryptUtil.encryptData(dataJson, srvKey)
                    // Encrypted device id for the prefix.
                    val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                    // v01, encrypted device id, ciphertext.
                    val postBody = "v01$encryptDeviceId$bodyEnc"

                    Log.d("HTTP_POST_BODY", encryptDeviceId)
                    Log.d("HTTP_POST_BODY", bodyEnc)
                    Log.d("HTTP_POST_BODY", postBody)

                    // Public post path on this base.
                    val responseString = Api.postText("https://api.example/proxy/app/post/public", postBody)

                    // Logs the raw response.
                    Log.d("ApiRequest", "Response: $responseString")

                    // Envelope parse.
                    val myResponseBody =
                        Gson().fromJson<MyResponseBody<String>>(responseString, object : TypeToken<MyResponseBody<String>>() {}.type)
                    // Nullable code read once.
                    val code = myResponseBody.code
                    // Null or non-200 codes go to 5332.
                    if (code != null && code == 200) {
                        val encData = myResponseBody.data
                        // A 200 without data keeps code 200.
                        if (encData == null) {
                            throw HttpException(code, myResponseBody.message ?: "")
                        }
                        // Decrypted with the device private key.
                        var decData = CryptUtil.decryptData(encData, privKey)
                        Log.d("decryptData", decData)
                        if (unwrapMember) {
                            decData = Api.unwrapMemberPayload(decData)
                        }
                        // Parsed as a JSON string value.
                        return Gson().fromJson<Any?>(decData, object : TypeToken<String>() {}.type) as String
                    } else {
                        // -1 stands in for a missing code.
                        throw HttpException(code ?: -1, myResponseBody.message ?: "")
                    }
                } catch (e: Exception) {
                    // Cancellation escapes both catches.
                    if (e is CancellationException) {
                        throw e
                    }
                    // HTTP errors from the envelope checks or helpers.
                    if (e is HttpException) {
                        when (e.code) {
                            // The five session codes clear the token and username and open login.
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            400500 -> {
                            }
                            else -> {
                                // Never true here, since showFailureAlert is fixed false.
                                if (showFailureAlert && !Api.isKeyCertError(e.code, e.message)) {
                                    SystemUtil.showWarn(context, e.message)
                                }
                            }
                        }
                        // Copy rethrown to the outer catch.
                        throw HttpException(e.code, e.message)
                    }
                    if (Api.isCryptoFailure(e)) {
                        // Crypto faults become 400500.
                        throw HttpException(400500, "数据解密失败")
                    }
                    // Network text, message, or unknown-error text.
                    val displayMessage = if (isNetworkException(e)) {
                        "网络异常，请稍后重试"
                    } else {
                        e.message ?: "未知错误"
                    }
                    // Alert gated by the fixed false flag.
                    if (showFailureAlert) {
                        SystemUtil.alert(context, displayMessage)
                    }
                    // -1 for non-HTTP failures.
                    throw HttpException(-1, displayMessage)
                }
            } catch (e: HttpException) {
                // Second or non-key errors are thrown.
                if (attemptPublicKeyRepair || !Api.isKeyCertError(e.code, e.message)) {
                    throw e
                }
                // The next pass forces ensureDeviceCert(context, true).
                attemptPublicKeyRepair = true
            }
        }
    }
}
