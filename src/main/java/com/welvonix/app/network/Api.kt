/*
 * Wraps OkHttp for the app: text, JSON and form requests, a file download and a multipart image
 * upload with progress callbacks, and several encrypted POST variants. An encrypted call turns a
 * map into JSON and RSA-encrypts it with a server public key kept by KeyStoreUtil. It sends "v01",
 * then an encrypted device id, then that ciphertext as plain text, checks the code in the returned
 * JSON envelope and decrypts its data field with a local private key. The device pair
 * "hck_rsa_key" with the server key from reregisterDevice, and the user pair "hck_rsa_user_key"
 * with the member key saved by unwrapMemberPayload, are shared state that ensureDeviceCert and
 * refreshUserMemberKey must set up before a call can encrypt. Upload and encrypted failures are
 * rethrown as HttpException; the listed session codes clear the token and username and open the
 * login screen.
 */
package com.welvonix.app.network

import android.content.Context
import android.util.Log
import com.alibaba.fastjson.JSON
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvonix.app.BuildConfig
import com.welvonix.app.entity.MyResponseBody
import com.welvonix.app.entity.file.FileEntity
import com.welvonix.app.entity.proxy.ProxyRegisterEntity
import com.welvonix.app.router.Router
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.CryptUtil
import com.welvonix.app.utils.DeviceUtil
import com.welvonix.app.utils.KeyStoreUtil
import com.welvonix.app.utils.PreferenceUtil
import com.welvonix.app.utils.SystemUtil
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.GeneralSecurityException
import java.security.PrivateKey
import java.security.PublicKey
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import okio.BufferedSink
import okio.source

object Api {

    /**
     * Set at most once by init, under the object's lock; while it stays null getClient hands out
     * defaultClient. init only checks this field, so it still succeeds after requests have already
     * gone through defaultClient, and later calls then switch to the custom client.
     */
    private var client: OkHttpClient? = null

    /**
     * Built on the first getClient call made with no custom client. The logging interceptor is
     * added before RetryInterceptor, so it wraps the whole retry loop and logs one exchange per
     * call. retryOnConnectionFailure adds OkHttp's own connection-level retries below both
     * interceptors.
     */
    private val defaultClient: OkHttpClient by lazy {
        val interceptor = HttpLoggingInterceptor()
        // Headers only: logging bodies would read each upload and download whole before it moves.
        interceptor.level = HttpLoggingInterceptor.Level.HEADERS
        OkHttpClient.Builder()
            .addInterceptor(interceptor)
            .retryOnConnectionFailure(true)
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(RetryInterceptor(3))
            .build()
    }

    /**
     * A second call fails through require with IllegalArgumentException, so the client can be
     * replaced at most once and is never swapped back.
     */
    fun init(customClient: OkHttpClient) {
        synchronized(this) {
            require(client == null) { "OkHttpUtils 已初始化，请勿重复调用" }
            client = customClient
        }
    }

    /**
     * Used by downloadFile and executeString, so a custom client's interceptors and timeouts apply
     * to both the plain and the encrypted requests.
     */
    internal fun getClient(): OkHttpClient = client ?: defaultClient

    /**
     * Caller headers are applied with header(), which replaces a header of the same name instead
     * of adding a second one. The body comes back as text, or as an empty string when the response
     * has none.
     */
    suspend fun get(url: String, headers: Map<String, String>? = null): String =
        executeString(withHeaders(Request.Builder().url(url), headers).build())

    /**
     * The JSON string is sent as given, with no parsing, under an application/json UTF-8 content
     * type.
     */
    suspend fun postJson(url: String, json: String, headers: Map<String, String>? = null): String =
        executeString(
            withHeaders(
                Request.Builder()
                    .url(url)
                    .post(json.toRequestBody("application/json; charset=utf-8".toMediaType())),
                headers,
            ).build(),
        )

    /**
     * FormBody url-encodes each key and value; an empty map produces an empty form body, which is
     * still sent as a POST.
     */
    suspend fun postForm(url: String, params: Map<String, String>, headers: Map<String, String>? = null): String =
        executeString(
            withHeaders(
                Request.Builder()
                    .url(url)
                    .post(buildFormBody(params)),
                headers,
            ).build(),
        )

    /**
     * The encrypted POST variants send their "v01" envelope through here as text/plain.
     */
    suspend fun postText(url: String, text: String, headers: Map<String, String>? = null): String =
        executeString(
            withHeaders(
                Request.Builder()
                    .url(url)
                    .post(text.toRequestBody("text/plain; charset=utf-8".toMediaType())),
                headers,
            ).build(),
        )

    /**
     * Runs a blocking execute on the IO dispatcher and streams the body straight to savePath.
     * Errors, including a non-2xx status and write failures, come back as a failed Result instead
     * of being thrown. progress runs on that IO thread, so callers touching views must switch
     * threads themselves.
     */
    suspend fun downloadFile(
        url: String,
        savePath: String,
        progress: (current: Long, total: Long) -> Unit = { _, _ -> },
    ): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder().url(url).build()
            getClient().newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw HttpException(response.code, response.message)
                val body = response.body ?: throw HttpException(response.code, response.message)
                // contentLength is -1 when the server sends no length, so progress then receives
                // total = -1 and callers must not divide by it.
                val total = body.contentLength()
                val file = File(savePath)
                // Creates missing parent directories; outputStream truncates any existing file at
                // that path before writing.
                file.parentFile?.mkdirs()
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var current = 0L
                        // Reads at most 8192 bytes (DEFAULT_BUFFER_SIZE) per pass and reports the
                        // running total after writing them. A 20,000-byte body therefore yields at
                        // least three progress calls, the last with current = 20000.
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) break
                            output.write(buffer, 0, read)
                            current += read
                            progress(current, total)
                        }
                    }
                }
                // Returned after both streams are closed by their use blocks, so the bytes are
                // written out before the caller gets the file.
                file
            }
        }
    }

    /**
     * Uploads file as multipart form data and returns the FileEntity from the response envelope.
     * catalog serves as both the "catalog" form field and the file part's filename, and the token
     * goes in the query string as well as in a form field. A failure is shown to the user
     * according to showErrorToast and rethrown as HttpException; CancellationException passes
     * through untouched.
     */
    suspend fun uploadFile(
        context: Context,
        file: File,
        catalog: String = "image",
        showErrorToast: Boolean = true,
        progress: (current: Long, total: Long) -> Unit = { _, _ -> },
    ): FileEntity {
        return try {
            // progress is reported while OkHttp writes the body, on the thread doing the writing,
            // not on the caller's thread.
            val requestBody = createProgressRequestBody(
                file = file,
                fileKey = "file",
                uploadFileName = catalog,
                params = mapOf("catalog" to catalog, "token" to CommonUtil.getToken()),
                progress = progress,
            )
            val url = "https://gateway.service.example/proxy/upload/image?token=${CommonUtil.getToken()}"
            val request = Request.Builder().url(url).post(requestBody).build()
            val bodyStr = executeString(request)
            Log.d("ApiRequest", "Response: $bodyStr")
            // The anonymous TypeToken subclass keeps the generic argument FileEntity, which Gson
            // needs to build data as a FileEntity rather than as a map.
            val type = object : TypeToken<MyResponseBody<FileEntity>>() {}.type
            val body = Gson().fromJson<MyResponseBody<FileEntity>>(bodyStr, type)
            Log.d("body", "Response: $body")
            // A missing code becomes -1 and fails the 200 check, so a reply without a code is
            // treated as an error.
            val code = body.code ?: -1
            if (code != 200) throw HttpException(code, body.message ?: "")
            // A 200 envelope with no data is also an error, carrying the same code.
            val data = body.data ?: throw HttpException(code, body.message ?: "")
            Log.d("data", data.toString())
            data
        } catch (e: Exception) {
            // Rethrown before any handling so a cancelled coroutine shows no warning and is not
            // wrapped as HttpException.
            if (e is CancellationException) throw e
            val apiEx = when (e) {
                is HttpException -> {
                    when (e.code) {
                        // These codes end the session: token and username are cleared and the
                        // login screen opens, with no toast.
                        400103, 400503, 502000, 502006, 502012 -> {
                            CommonUtil.clearToken()
                            CommonUtil.clearUsername()
                            Router.instance.navigateToLogin(context)
                        }
                        // Here 400500 clears the stored server key and regenerates the device pair
                        // with the replace flag set, the same pair of steps ensureDeviceCert takes
                        // on replace; no message is shown.
                        400500 -> {
                            KeyStoreUtil.clearSrvPublicKeyLocalFromPublic()
                            KeyStoreUtil.generateKeyPair("hck_rsa_key", true)
                        }
                        else -> {
                            // Errors that isKeyCertError judges to be key or certificate errors
                            // stay silent even when showErrorToast is true; other codes show the
                            // server message.
                            if (showErrorToast && !isKeyCertError(e.code, e.message)) {
                                SystemUtil.showWarn(context, e.message)
                            }
                        }
                    }
                    // A fresh HttpException with the same code and message is thrown after the
                    // side effects above.
                    HttpException(e.code, e.message)
                }
                else -> {
                    // Anything else gets code -1. Errors isNetworkException recognises get a fixed
                    // network-error text, while others keep their own message or a fixed
                    // unknown-error text; a Gson failure to parse the reply also lands here.
                    val msg = if (isNetworkException(e)) "网络异常，请稍后重试" else e.message ?: "未知错误"
                    if (showErrorToast) SystemUtil.alert(context, msg)
                    HttpException(-1, msg)
                }
            }
            throw apiEx
        }
    }

    /**
     * Builds a multipart form with one text part per params entry followed by the file part. The
     * file part is always typed image/jpeg whatever the file holds, and its length is fixed from
     * file.length() when this method runs, so the file must not change before the body is written.
     * writeTo reopens the file on every call and counts from zero, so if OkHttp writes the body
     * again the progress restarts.
     */
    private fun createProgressRequestBody(
        file: File,
        fileKey: String,
        uploadFileName: String,
        params: Map<String, String>,
        progress: (Long, Long) -> Unit,
    ): RequestBody {
        val totalBytes = file.length()
        val imageType = "image/jpeg".toMediaType()
        val plainText = "text/plain; charset=utf-8".toMediaType()
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        // A null filename makes these plain form fields rather than file parts.
        for ((k, v) in params) builder.addFormDataPart(k, null, v.toRequestBody(plainText))
        // 文件部分：写出时回调已上传字节数
        builder.addFormDataPart(fileKey, uploadFileName, object : RequestBody() {
            override fun contentType(): MediaType = imageType

            override fun contentLength(): Long = totalBytes

            override fun writeTo(sink: BufferedSink) {
                file.source().use { source ->
                    var uploaded = 0L
                    while (true) {
                        // Moves up to 8192 bytes from the file into the sink's own buffer, and
                        // flush pushes them on, so progress follows bytes handed to the network
                        // rather than bytes sitting in memory. For a 10,000-byte file the
                        // callbacks typically report 8192 and then 10000 of 10000.
                        val read = source.read(sink.buffer, DEFAULT_BUFFER_SIZE.toLong())
                        if (read == -1L) break
                        sink.flush()
                        uploaded += read
                        progress(uploaded, totalBytes)
                    }
                }
            }
        })
        return builder.build()
    }

    /**
     * Decides whether an error concerns keys or certificates; a true result suppresses the warning
     * toast and allows the single retry in the looping POST variants. Order matters: a message
     * containing "public key is empty" returns false before the code is looked at. So (400500,
     * "public key is empty") gives false, (400500, "timeout") gives true, and (-1, "PEM
     * 公钥未找到或解析失败") gives true through the "PEM" check. The remaining checks are substring tests
     * for certificate, private key, public key, parse, decrypt and encrypt failure wording; only
     * "public key" ignores case.
     */
    fun isKeyCertError(code: Int, message: String?): Boolean {
        val msg = message.orEmpty()
        if (msg.contains("public key is empty", ignoreCase = true)) return false
        if (code == 400500) return true
        return msg.contains("证书") ||
            msg.contains("私钥") ||
            msg.contains("公钥") ||
            msg.contains("PEM") ||
            msg.contains("解析失败") ||
            msg.contains("解密失败") ||
            msg.contains("加密失败") ||
            msg.contains("public key", ignoreCase = true)
    }

    /**
     * Only the exception itself is tested, not its cause chain. BadPaddingException and
     * IllegalBlockSizeException both extend GeneralSecurityException, so the last test alone
     * decides the result.
     */
    fun isCryptoFailure(error: Throwable): Boolean =
        error is BadPaddingException ||
            error is IllegalBlockSizeException ||
            error is GeneralSecurityException

    /**
     * Registers the device public key with the server and stores the server key from the reply.
     * The request is encrypted with the key from getPemPublicKey and decrypted with the device
     * private key, and the device pair is created first if it is missing. Returns false when a key
     * is unavailable, the request fails or the reply holds no server key.
     */
    suspend fun reregisterDevice(context: Context): Boolean {
        if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null) {
            if (!KeyStoreUtil.generateKeyPair("hck_rsa_key")) return false
        }

        val srvPublicKey = KeyStoreUtil.getPemPublicKey(context) ?: return false
        val localPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") ?: return false
        val appPublicKeyBase64 = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_key")
        if (appPublicKeyBase64.isEmpty()) return false
        // The stored server key is cleared before the request, so if registration fails or the
        // reply lacks srv_pub_key no earlier key remains and the final check returns false.
        KeyStoreUtil.clearSrvPublicKeyLocalFromPublic()

        val body = mapOf(
            "time" to System.currentTimeMillis(),
            "dev_type" to 1,
            "app_ver" to BuildConfig.VERSION_NAME,
            "app_pub_key" to appPublicKeyBase64,
        )
        return try {
            val result: ProxyRegisterEntity =
                httpPost(context, srvPublicKey, localPrivateKey, "/proxy/app/register", body, showErrorToast = false)
            val srvPublicKeyLocalFromPublic = result.srv_pub_key.orEmpty()
            if (srvPublicKeyLocalFromPublic.isNotEmpty()) {
                KeyStoreUtil.saveSrvPublicKeyLocalFromPublic(srvPublicKeyLocalFromPublic)
            }
            // Success is read back from storage rather than from the reply; after the clear above
            // it is true only when this reply's key was saved.
            KeyStoreUtil.getSrvPublicKeyLocalFromPublic().isNotEmpty()
        } catch (e: Exception) {
            Log.e("API_ERROR", "重新注册失败", e)
            false
        }
    }

    /**
     * When replace is true or no device private key exists, the pair is regenerated and the stored
     * server key cleared, so the old registration is not reused. Registration runs when
     * getSrvPublicKeyFromPublic returns null. With a key pair and a server key already in place
     * and replace false, the method returns true with no network call.
     */
    suspend fun ensureDeviceCert(context: Context, replace: Boolean): Boolean {
        if (replace || KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null) {
            if (!KeyStoreUtil.generateKeyPair("hck_rsa_key", replace)) return false
            KeyStoreUtil.clearSrvPublicKeyLocalFromPublic()
        }
        if (KeyStoreUtil.getSrvPublicKeyFromPublic() == null) {
            return reregisterDevice(context)
        }
        return true
    }

    /**
     * Obtains the member server key for the logged-in user. It needs a non-empty token and a
     * registered device, makes sure the user pair exists, then sends the user public key over the
     * device-key channel. unwrapMbr is set, so unwrapMemberPayload saves mbr_pub_key from the
     * reply. The typed result is discarded, and the method returns false instead of throwing on
     * failure.
     */
    suspend fun refreshUserMemberKey(context: Context): Boolean {
        if (CommonUtil.getToken().isEmpty()) return false
        if (!ensureDeviceCert(context, false)) return false
        if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
            if (!KeyStoreUtil.generateKeyPair("hck_rsa_user_key")) return false
        }

        val userPublicKey = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
        val publicKey = KeyStoreUtil.getSrvPublicKeyFromPublic()
            ?: return false
        val privateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key")
            ?: return false
        if (userPublicKey.isEmpty()) {
            return false
        }

        // The real route travels in the "url" field while the request goes to the generic public
        // endpoint, the same scheme httpPostSrvKeyPublic uses.
        val body = mapOf(
            "url" to "/cert/user/refresh",
            "time" to System.currentTimeMillis(),
            "token" to CommonUtil.getToken(),
            "user_pub_key" to userPublicKey,
        )

        try {
            httpPost<Map<String, Any>>(
                context,
                publicKey,
                privateKey,
                "/proxy/app/post/public",
                body,
                showErrorToast = false,
                unwrapMbr = true,
            )

            // Success is read from the stored member key, which this method does not clear first,
            // so a key saved by an earlier call also yields true.
            return KeyStoreUtil.getSrvPublicKeyLocalFromPrivate().isNotEmpty()
        } catch (e: Exception) {
            Log.e("API_ERROR", "刷新用户证书失败", e)
            return false
        }
    }

    /**
     * Returning Nothing lets callers use it where a value is expected and lets the compiler treat
     * the keys as non-null after the null checks. Code -1 leaves isKeyCertError to judge by the
     * text, and the messages passed here contain "私钥" or "PEM", so they count as key errors. In
     * the retry loops failKey is called outside the inner try, so its exception leaves the loop
     * without a retry.
     */
    fun failKey(message: String): Nothing = throw HttpException(-1, message)

    /**
     * Extracts the member key from a decrypted reply. Given {"mbr_pub_key":"K","data":{"a":1}}, it
     * saves K and returns {"a":1}. With a non-empty key but no data field, it saves the key and
     * returns the whole text; without the key, it returns the text unchanged. A parse failure is
     * swallowed and the input comes back as is.
     */
    fun unwrapMemberPayload(decryptData: String): String {
        try {
            val json = JSON.parseObject(decryptData)
            if (json != null) {
                val memberPub = json.getString("mbr_pub_key").orEmpty()
                if (memberPub.isNotEmpty()) KeyStoreUtil.saveSrvPublicKeyLocalFromPrivate(memberPub)
                return if (memberPub.isNotEmpty() && json.containsKey("data")) {
                    JSON.toJSONString(json["data"])
                } else decryptData
            }
        } catch (_: Exception) {
        }
        return decryptData
    }

    /**
     * Encrypted POST with keys supplied by the caller and no retry of its own; reregisterDevice
     * and refreshUserMemberKey use it. As a public inline function with reified T, it lets
     * TypeToken<T> capture the caller's real type. It may only call public members, which includes
     * isKeyCertError, isCryptoFailure and unwrapMemberPayload.
     */
    suspend inline fun <reified T> httpPost(
        context: Context,
        publicKey: PublicKey,
        privateKey: PrivateKey,
        url: String,
        data: Map<String, Any>,
        showErrorToast: Boolean = true,
        unwrapMbr: Boolean = false,
    ): T {
        return try {
            // 1️⃣ JSON
            val json = Gson().toJson(data)

            // 2️⃣ RSA
            val encryptedBase64 = CryptUtil.encryptData(json, publicKey)

            // 3️⃣ Body
            val deviceIdEncrypt = DeviceUtil.getEncryptDeviceId(context)
            // Three parts joined with no separator: the literal "v01", the encrypted device id,
            // then the base64 ciphertext.
            val body = "v01$deviceIdEncrypt$encryptedBase64"
            Log.d("HTTP_POST_BODY", deviceIdEncrypt)
            Log.d("HTTP_POST_BODY", encryptedBase64)
            Log.d("HTTP_POST_BODY", body)

            // 4️⃣ Request
            val bodyStr = postText("https://gateway.service.example$url", body)
            Log.d("ApiRequest", "Response: $bodyStr")
            // The envelope is parsed with data as a String, because data holds the ciphertext
            // decrypted next.
            val status = Gson().fromJson<MyResponseBody<String>>(
                bodyStr,
                object : TypeToken<MyResponseBody<String>>() {}.type,
            )
            val code = status.code ?: -1
            if (code != 200) throw HttpException(code, status.message ?: "")

            // 5️⃣ Decrypt
            val dataStr = status.data ?: throw HttpException(code, status.message ?: "")
            // A padding or block-size failure here is turned into code 400500 by the catch below,
            // which the retry loops treat as a key error.
            val resolvedDataStr = CryptUtil.decryptData(dataStr, privateKey)

            // 6️⃣ Transform
            val transformJson = if (unwrapMbr) unwrapMemberPayload(resolvedDataStr) else resolvedDataStr
            // Gson builds T from the decrypted JSON; invalid JSON throws a parse exception that
            // reaches the generic branch and is shown with its own message.
            Gson().fromJson<Any>(transformJson, object : TypeToken<T>() {}.type) as T
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            val apiEx = when (e) {
                is HttpException -> {
                    when (e.code) {
                        400103, 400503, 502000, 502006, 502012 -> {
                            CommonUtil.clearToken()
                            CommonUtil.clearUsername()
                            Router.instance.navigateToLogin(context)
                        }
                        // 400500 is rethrown with no message shown and no other side effect.
                        400500 -> {}
                        else -> {
                            if (showErrorToast && !isKeyCertError(e.code, e.message)) {
                                SystemUtil.showWarn(context, e.message)
                            }
                        }
                    }
                    HttpException(e.code, e.message)
                }
                else -> {
                    // Thrown straight out of the catch, so no alert is shown. Both its code and
                    // its message make isKeyCertError true, and httpPostSrvKeyLogin compares this
                    // exact message to choose which key to rebuild.
                    if (isCryptoFailure(e)) throw HttpException(400500, "数据解密失败")
                    val msg = if (isNetworkException(e)) "网络异常，请稍后重试" else e.message ?: "未知错误"
                    if (showErrorToast) SystemUtil.alert(context, msg)
                    HttpException(-1, msg)
                }
            }
            throw apiEx
        }
    }

    /**
     * Encrypted POST that uses the PEM public key from getPemPublicKey and the device private key,
     * and sends only time plus data. It first makes the device key and registration available. On
     * the first key or certificate error it force-rebuilds them through ensureDeviceCert(context,
     * true) and loops once more. A non-zero attempt turns the retry off, and if the rebuild fails
     * the original error is thrown.
     */
    suspend inline fun <reified T> httpPostPemKey(
        context: Context,
        url: String,
        data: Map<String, Any>? = null,
        showErrorToast: Boolean = true,
        attempt: Int = 0,
    ): T {
        var retryAttempt = attempt
        while (true) {
            // When either key is missing, ensureDeviceCert is asked to replace the pair only if
            // the private key is gone; a missing server key alone just re-registers.
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null || KeyStoreUtil.getSrvPublicKeyFromPublic() == null) {
                if (!ensureDeviceCert(context, KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null)) {
                    failKey("本地私钥未找到或解析失败")
                }
            }
            val pemPublicKey = KeyStoreUtil.getPemPublicKey(context)
            val privateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key")
            if (pemPublicKey == null || privateKey == null) {
                failKey(if (pemPublicKey == null) "PEM 公钥未找到或解析失败" else "本地私钥未找到或解析失败")
            }
            val body = mutableMapOf<String, Any>(
                "time" to System.currentTimeMillis(),
            )
            // data is merged after time, so a "time" entry in data overrides the timestamp.
            data?.let { body.putAll(it) }

            try {
                // The inner try turns failures other than cancellation into an HttpException after
                // its side effects; the outer catch sees only that result.
                return try {
                    // 1️⃣ JSON
                    val json = Gson().toJson(body)

                    // 2️⃣ RSA
                    val encryptedBase64 = CryptUtil.encryptData(json, pemPublicKey)

                    // 3️⃣ Body
                    val deviceIdEncrypt = DeviceUtil.getEncryptDeviceId(context)
                    val requestBody = "v01$deviceIdEncrypt$encryptedBase64"
                    Log.d("HTTP_POST_BODY", deviceIdEncrypt)
                    Log.d("HTTP_POST_BODY", encryptedBase64)
                    Log.d("HTTP_POST_BODY", requestBody)

                    // 4️⃣ Request
                    val resp = postText("https://gateway.service.example$url", requestBody)
                    Log.d("ApiRequest", "Response: $resp")
                    val status = Gson().fromJson<MyResponseBody<String>>(
                        resp,
                        object : TypeToken<MyResponseBody<String>>() {}.type,
                    )
                    val code = status.code ?: -1
                    if (code != 200) throw HttpException(code, status.message ?: "")

                    // 5️⃣ Decrypt
                    val dataStr = status.data ?: throw HttpException(code, status.message ?: "")
                    val resolvedDataStr = CryptUtil.decryptData(dataStr, privateKey)

                    // 6️⃣ Transform
                    Gson().fromJson<Any>(resolvedDataStr, object : TypeToken<T>() {}.type) as T
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    val apiEx = when (e) {
                        is HttpException -> {
                            when (e.code) {
                                400103, 400503, 502000, 502006, 502012 -> {
                                    CommonUtil.clearToken()
                                    CommonUtil.clearUsername()
                                    Router.instance.navigateToLogin(context)
                                }
                                400500 -> {}
                                else -> {
                                    if (showErrorToast && !isKeyCertError(e.code, e.message)) SystemUtil.showWarn(context, e.message)
                                }
                            }
                            HttpException(e.code, e.message)
                        }
                        else -> {
                            if (isCryptoFailure(e)) throw HttpException(400500, "数据解密失败")
                            val msg = if (isNetworkException(e)) "网络异常，请稍后重试" else e.message ?: "未知错误"
                            if (showErrorToast) SystemUtil.alert(context, msg)
                            HttpException(-1, msg)
                        }
                    }
                    throw apiEx
                }
            } catch (e: HttpException) {
                // 证书类错误时重建设备证书后重试一次
                if (retryAttempt != 0 || !isKeyCertError(e.code, e.message)) throw e
                if (!ensureDeviceCert(context, true)) throw e
                retryAttempt = 1
            }
        }
    }

    /**
     * Encrypted POST through the fixed public endpoint. The target route goes in the "url" field
     * alongside time and token, the body is encrypted with the server key from device
     * registration, and the reply is decrypted with the device private key. On the first key or
     * certificate error the loop runs again with retryAttempt 1, which forces ensureDeviceCert to
     * replace the device pair and re-register before resending.
     */
    suspend inline fun <reified T> httpPostSrvKeyPublic(
        context: Context,
        url: String,
        data: Map<String, Any>? = null,
        showErrorToast: Boolean = true,
        attempt: Int = 0,
    ): T? {
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: ${data?.keys}")
        var retryAttempt = attempt
        while (true) {
            // On a first call with both keys present this is false, and only a missing server key
            // triggers ensureDeviceCert(false). On the retry pass it is true, so
            // ensureDeviceCert(true) runs regardless of stored keys. A non-zero attempt from the
            // caller forces the rebuild on the first pass and also disables the retry.
            val needForcePrivate = retryAttempt > 0 || KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null
            if ((needForcePrivate || KeyStoreUtil.getSrvPublicKeyFromPublic() == null) &&
                !ensureDeviceCert(context, needForcePrivate)
            ) {
                // The message follows what still exists after the attempt: with a device private
                // key present, the server key is the missing part.
                failKey(if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") != null) "服务器 PEM 公钥未找到或解析失败" else "本地私钥未找到或解析失败")
            }
            // 读取服务器公钥与设备私钥
            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPublic()
            val privateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key")
            if (srvPublicKey == null || privateKey == null) {
                failKey(if (privateKey != null) "服务器 PEM 公钥未找到或解析失败" else "本地私钥未找到或解析失败")
            }

            // token is sent even when empty; data entries with the same names override url, time
            // or token.
            val body = mutableMapOf<String, Any>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken(),
            )

            data?.let { body.putAll(it) }

            try {
                return try {
                    // 1️⃣ JSON
                    val json = Gson().toJson(body)

                    // 2️⃣ RSA
                    val encryptedBase64 = CryptUtil.encryptData(json, srvPublicKey)

                    // 3️⃣ Body
                    val deviceIdEncrypt = DeviceUtil.getEncryptDeviceId(context)
                    val requestBody = "v01$deviceIdEncrypt$encryptedBase64"
                    Log.d("HTTP_POST_BODY", deviceIdEncrypt)
                    Log.d("HTTP_POST_BODY", encryptedBase64)
                    Log.d("HTTP_POST_BODY", requestBody)

                    // 4️⃣ Request
                    val resp = postText("https://gateway.service.example/proxy/app/post/public", requestBody)
                    Log.d("ApiRequest", "Response: $resp")
                    val status = Gson().fromJson<MyResponseBody<String>>(
                        resp,
                        object : TypeToken<MyResponseBody<String>>() {}.type,
                    )
                    val code = status.code ?: -1
                    if (code != 200) throw HttpException(code, status.message ?: "")

                    // 5️⃣ Decrypt
                    val dataStr = status.data ?: throw HttpException(code, status.message ?: "")
                    val resolvedDataStr = CryptUtil.decryptData(dataStr, privateKey)

                    // 6️⃣ Transform
                    Gson().fromJson<Any>(resolvedDataStr, object : TypeToken<T>() {}.type) as T
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    val apiEx = when (e) {
                        is HttpException -> {
                            when (e.code) {
                                400103, 400503, 502000, 502006, 502012 -> {
                                    CommonUtil.clearToken()
                                    CommonUtil.clearUsername()
                                    Router.instance.navigateToLogin(context)
                                }
                                400500 -> {}
                                else -> {
                                    if (showErrorToast && !isKeyCertError(e.code, e.message)) {
                                        SystemUtil.showWarn(context, e.message)
                                    }
                                }
                            }
                            HttpException(e.code, e.message)
                        }
                        else -> {
                            if (isCryptoFailure(e)) throw HttpException(400500, "数据解密失败")
                            val msg = if (isNetworkException(e)) "网络异常，请稍后重试" else e.message ?: "未知错误"
                            if (showErrorToast) SystemUtil.alert(context, msg)
                            HttpException(-1, msg)
                        }
                    }
                    throw apiEx
                }
            } catch (e: HttpException) {
                // 证书类错误时强制重建设备证书后重试一次
                if (retryAttempt != 0 || !isKeyCertError(e.code, e.message)) throw e
                retryAttempt = 1
            }
        }
    }

    /**
     * Encrypted POST through the private endpoint, using the user pair and the member server key;
     * a missing member key is obtained through refreshUserMemberKey first. sendUserKey adds
     * user_pub_key to the body and passes the reply through unwrapMemberPayload, so a member key
     * in the reply is saved. On the first key or certificate error the user pair is regenerated
     * and the member key cleared, and the next pass fetches a new member key before resending.
     */
    suspend inline fun <reified T> httpPostSrvKeyPrivate(
        context: Context,
        url: String,
        data: Map<String, Any>? = null,
        showErrorToast: Boolean = true,
        attempt: Int = 0,
    ): T? {
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: ${data?.keys}")
        var retryAttempt = attempt
        while (true) {
            // 为 true 时上报用户公钥，并从响应中解出会员公钥
            var sendUserKey = retryAttempt > 0
            // A user key created here has to be sent with this request, so sendUserKey is set.
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                if (!KeyStoreUtil.generateKeyPair("hck_rsa_user_key")) {
                    failKey("本地私钥未找到或解析失败")
                }
                sendUserKey = true
            }
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                if (!refreshUserMemberKey(context)) failKey("服务器 PEM 公钥未找到或解析失败")
                // refreshUserMemberKey has already sent the user key and saved the member key, so
                // this request goes without the key and the reply is not unwrapped. On the retry
                // pass, sendUserKey starts true, but the member key was just cleared, so this
                // branch resets it to false.
                sendUserKey = false
            }

            val serverPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            val privateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            if (serverPublicKey == null || privateKey == null) {
                failKey(if (privateKey != null) "服务器 PEM 公钥未找到或解析失败" else "本地私钥未找到或解析失败")
            }

            val body = mutableMapOf<String, Any>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken(),
            )
            data?.let { body.putAll(it) }

            if (sendUserKey) {
                val userPublicKey = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                // An empty public key string leaves the field out instead of failing.
                if (userPublicKey.isNotEmpty()) body["user_pub_key"] = userPublicKey
            }

            try {
                return try {
                    // 1️⃣ JSON
                    val json = Gson().toJson(body)

                    // 2️⃣ RSA
                    val encryptedBase64 = CryptUtil.encryptData(json, serverPublicKey)

                    // 3️⃣ Body
                    val deviceIdEncrypt = DeviceUtil.getEncryptDeviceId(context)
                    val requestBody = "v01$deviceIdEncrypt$encryptedBase64"
                    Log.d("HTTP_POST_BODY", deviceIdEncrypt)
                    Log.d("HTTP_POST_BODY", encryptedBase64)
                    Log.d("HTTP_POST_BODY", requestBody)

                    // 4️⃣ Request
                    val resp = postText("https://gateway.service.example/proxy/app/post/private", requestBody)
                    Log.d("ApiRequest", "Response: $resp")
                    val status = Gson().fromJson<MyResponseBody<String>>(
                        resp,
                        object : TypeToken<MyResponseBody<String>>() {}.type,
                    )
                    val code = status.code ?: -1
                    if (code != 200) throw HttpException(code, status.message ?: "")

                    // 5️⃣ Decrypt
                    val dataStr = status.data ?: throw HttpException(code, status.message ?: "")
                    val resolvedDataStr = CryptUtil.decryptData(dataStr, privateKey)

                    // 6️⃣ Transform
                    val transformJson = if (sendUserKey) unwrapMemberPayload(resolvedDataStr) else resolvedDataStr
                    Gson().fromJson<Any>(transformJson, object : TypeToken<T>() {}.type) as T
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    val apiEx = when (e) {
                        is HttpException -> {
                            when (e.code) {
                                400103, 400503, 502000, 502006, 502012 -> {
                                    CommonUtil.clearToken()
                                    CommonUtil.clearUsername()
                                    Router.instance.navigateToLogin(context)
                                }
                                400500 -> {}
                                else -> {
                                    if (showErrorToast && !isKeyCertError(e.code, e.message)) {
                                        SystemUtil.showWarn(context, e.message)
                                    }
                                }
                            }
                            HttpException(e.code, e.message)
                        }
                        else -> {
                            if (isCryptoFailure(e)) throw HttpException(400500, "数据解密失败")
                            val msg = if (isNetworkException(e)) "网络异常，请稍后重试" else e.message ?: "未知错误"
                            if (showErrorToast) SystemUtil.alert(context, msg)
                            HttpException(-1, msg)
                        }
                    }
                    throw apiEx
                }
            } catch (e: HttpException) {
                // 证书类错误时重建用户密钥并清除会员公钥后重试一次
                if (retryAttempt != 0 || !isKeyCertError(e.code, e.message)) throw e
                // Clearing the member key makes the next pass call refreshUserMemberKey, which
                // sends the newly generated user key.
                KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                retryAttempt = 1
            }
        }
    }

    /**
     * Encrypted POST through the login endpoint. The body goes out under the server key from
     * device registration, carries the user public key on every pass, and the reply is decrypted
     * with the user private key. With no showErrorToast parameter, errors other than the session
     * codes and key errors are shown to the user. On the first key or certificate error it
     * rebuilds one side and retries: the user pair after a decryption failure, otherwise the
     * device pair and registration.
     */
    suspend inline fun <reified T> httpPostSrvKeyLogin(
        context: Context,
        url: String,
        data: Map<String, Any>? = null,
        attempt: Int = 0,
    ): T? {
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: ${data?.keys}")
        var needForceDeviceCert = false
        var needForceUserKey = false
        var retryAttempt = attempt

        while (true) {
            // needForceUserKey is passed as the replace flag, so on the retry the user pair is
            // regenerated even though it exists.
            if (needForceUserKey || KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                if (!KeyStoreUtil.generateKeyPair("hck_rsa_user_key", needForceUserKey)) {
                    failKey("本地私钥未找到或解析失败")
                }
            }
            val noLocalDeviceKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null
            if (needForceDeviceCert || noLocalDeviceKey || KeyStoreUtil.getSrvPublicKeyFromPublic() == null) {
                // After a key error that is not a decryption failure, needForceDeviceCert is true,
                // so ensureDeviceCert replaces the device pair and re-registers even though both
                // keys exist.
                val forcePrivate = needForceDeviceCert || noLocalDeviceKey
                if (!ensureDeviceCert(context, forcePrivate)) {
                    failKey(if (!noLocalDeviceKey) "服务器 PEM 公钥未找到或解析失败" else "本地私钥未找到或解析失败")
                }
            }

            val serverPublicKey = KeyStoreUtil.getSrvPublicKeyFromPublic()
            val privateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            if (serverPublicKey == null || privateKey == null) {
                failKey(if (privateKey != null) "服务器 PEM 公钥未找到或解析失败" else "本地私钥未找到或解析失败")
            }

            val body = mutableMapOf<String, Any>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken(),
            )
            data?.let { body.putAll(it) }

            // 每次请求都携带用户公钥
            body["user_pub_key"] =
                KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key").ifEmpty { failKey("本地私钥未找到或解析失败") }

            try {
                return try {
                    // 1️⃣ JSON
                    val json = Gson().toJson(body)

                    // 2️⃣ RSA
                    val encryptedBase64 = CryptUtil.encryptData(json, serverPublicKey)

                    // 3️⃣ Body
                    val deviceIdEncrypt = DeviceUtil.getEncryptDeviceId(context)
                    val requestBody = "v01$deviceIdEncrypt$encryptedBase64"
                    Log.d("HTTP_POST_BODY", deviceIdEncrypt)
                    Log.d("HTTP_POST_BODY", encryptedBase64)
                    Log.d("HTTP_POST_BODY", requestBody)

                    // 4️⃣ Request
                    val resp = postText("https://gateway.service.example/proxy/app/post/login", requestBody)
                    Log.d("ApiRequest", "Response: $resp")
                    val status = Gson().fromJson<MyResponseBody<String>>(
                        resp,
                        object : TypeToken<MyResponseBody<String>>() {}.type,
                    )
                    val code = status.code ?: -1
                    if (code != 200) throw HttpException(code, status.message ?: "")

                    // 5️⃣ Decrypt
                    val dataStr = status.data ?: throw HttpException(code, status.message ?: "")
                    val resolvedDataStr = CryptUtil.decryptData(dataStr, privateKey)

                    // 6️⃣ Transform
                    Gson().fromJson<Any>(resolvedDataStr, object : TypeToken<T>() {}.type) as T
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    val apiEx = when (e) {
                        is HttpException -> {
                            when (e.code) {
                                400103, 400503, 502000, 502006, 502012 -> {
                                    CommonUtil.clearToken()
                                    CommonUtil.clearUsername()
                                    Router.instance.navigateToLogin(context)
                                }
                                400500 -> {}
                                else -> if (!isKeyCertError(e.code, e.message)) SystemUtil.showWarn(context, e.message)
                            }
                            HttpException(e.code, e.message)
                        }
                        else -> {
                            if (isCryptoFailure(e)) throw HttpException(400500, "数据解密失败")
                            val msg = if (isNetworkException(e)) "网络异常，请稍后重试" else (e.message ?: "未知错误")
                            SystemUtil.alert(context, msg)
                            HttpException(-1, msg)
                        }
                    }
                    throw apiEx
                }
            } catch (e: HttpException) {
                // 解密失败重建用户密钥，其余证书错误重建设备证书，只重试一次
                if (retryAttempt != 0 || !isKeyCertError(e.code, e.message)) throw e
                // The user key is chosen by exact equality with the synthesized decryption
                // message; a server envelope carrying that same text would choose it too. Any
                // other key error, such as code 400500 with different text, chooses the device
                // certificate.
                if (e.message == "数据解密失败") needForceUserKey = true else needForceDeviceCert = true
                retryAttempt = 1
            }
        }
    }

    /**
     * Runs the request through executeCancelable and reads the body while the response is open. A
     * non-2xx status becomes HttpException with the HTTP code and reason, and a missing body gives
     * "".
     */
    private suspend fun executeString(request: Request): String =
        getClient().executeCancelable(request) { response ->
            if (!response.isSuccessful) throw HttpException(response.code, response.message)
            response.body?.string() ?: ""
        }

    /**
     * Mutates and returns the same builder so calls can be chained; null headers leave it
     * untouched.
     */
    private fun withHeaders(builder: Request.Builder, headers: Map<String, String>?): Request.Builder {
        headers?.forEach { (key, value) -> builder.header(key, value) }
        return builder
    }

    private fun buildFormBody(params: Map<String, String>): RequestBody {
        val builder = FormBody.Builder()
        for ((key, value) in params) builder.add(key, value)
        return builder.build()
    }

    private class AuthInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val token = PreferenceUtil.getString("token", "")
            return chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
        }
    }

    /**
     * Extends IOException so it passes through OkHttp's callback paths and the IOException branch
     * of isNetworkException. message is overridden with the raw text, so e.message carries no
     * "HTTP code:" prefix; isKeyCertError and the exact message comparison in httpPostSrvKeyLogin
     * rely on that.
     */
    class HttpException(val code: Int, override val message: String) : IOException("HTTP $code: $message}")

    /**
     * Retries a call only when it times out, up to maxRetry attempts in total. A non-2xx response
     * is closed and turned into an IOException, which the second catch rethrows at once, as it
     * does other IO errors. With the default 3, three timeouts sleep 2, 4 and 8 ms and end in "Max
     * retries exceeded", with the last timeout as cause; a maxRetry of 0 or less throws that at
     * once with no cause.
     */
    class RetryInterceptor(private val maxRetry: Int = 3) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            var retryCount = 0
            var lastException: IOException? = null
            while (retryCount < maxRetry) {
                try {
                    val response = chain.proceed(request)
                    if (!response.isSuccessful) {
                        response.close()
                        throw IOException("Unexpected code $response")
                    }
                    return response
                } catch (e: SocketTimeoutException) {
                    // 仅超时重试，间隔按 2 的幂递增
                    lastException = e
                    retryCount++
                    val delay = 2.0.pow(retryCount).toLong()
                    Log.d("Retry", "Timeout, retrying ($retryCount/$maxRetry) in $delay ms")
                    Thread.sleep(delay)
                } catch (e: IOException) {
                    throw e
                }
            }
            // isNetworkException matches this message text and its timeout cause, so the Api error
            // handlers turn it into the network-error text.
            throw IOException("Max retries exceeded", lastException)
        }
    }
}

/**
 * Same text as the network message the Api error handlers build inline.
 */
const val NETWORK_ERROR_MESSAGE = "网络异常，请稍后重试"

/** 判断异常（含因果链）是否由网络问题引起，而非业务层错误。 */
fun isNetworkException(e: Throwable): Boolean {
    // Walks the cause chain, so a wrapper that is not an IOException still counts when something
    // it wraps is a network error.
    var t: Throwable? = e
    while (t != null) {
        // Order matters: the three exception types return true first. An HttpException then
        // returns false at once, and the chain is not followed past it, so an HttpException whose
        // message says "timeout" still counts as a server error.
        when (t) {
            is UnknownHostException,
            is ConnectException,
            is SocketTimeoutException -> return true
            is IOException -> {
                // HTTP 错误响应来自服务器，不当作网络异常。
                if (t is Api.HttpException) return false
                // Other IOExceptions match on case-insensitive message text, and "Max retries
                // exceeded" covers RetryInterceptor's final exception; a message with none of
                // these phrases moves on to the cause.
                val msg = t.message ?: ""
                if (msg.contains("Unable to resolve host", ignoreCase = true) ||
                    msg.contains("Failed to connect", ignoreCase = true) ||
                    msg.contains("Network is unreachable", ignoreCase = true) ||
                    msg.contains("Connection refused", ignoreCase = true) ||
                    msg.contains("timeout", ignoreCase = true) ||
                    msg.contains("Max retries exceeded", ignoreCase = true)
                ) return true
            }
        }
        t = t.cause
    }
    return false
}

/**
 * Suspends until an enqueued OkHttp call finishes, then runs block with the response on OkHttp's
 * callback thread and resumes with its result. The response is closed here, so block must not keep
 * the response or its body after returning.
 */
internal suspend fun <T> OkHttpClient.executeCancelable(
    request: Request,
    block: (Response) -> T
): T = suspendCancellableCoroutine { cont ->
    val call = newCall(request)
    cont.invokeOnCancellation {
        if (!call.isExecuted()) call.cancel()
    }
    call.enqueue(object : Callback {
        // A failure after cancellation is dropped, because the continuation has already finished.
        override fun onFailure(call: Call, e: IOException) {
            if (!cont.isCancelled) cont.resumeWithException(e)
        }

        override fun onResponse(call: Call, response: Response) {
            // A response arriving after cancellation is closed so its connection is released.
            if (cont.isCancelled) {
                response.close()
                return
            }
            try {
                // use closes the response whether block returns or throws; a thrown exception,
                // such as executeString's HttpException, resumes the caller with it.
                cont.resume(response.use { block(it) })
            } catch (e: Exception) {
                cont.resumeWithException(e)
            }
        }
    })
}
