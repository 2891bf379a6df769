package com.welvonix.app.network

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Fixed user-facing text for failures that isNetworkException classifies as network problems.
 */
const val NETWORK_ERROR_MESSAGE = "网络异常，请稍后重试"

/** 判断异常（含因果链）是否由网络问题引起，而非业务层错误。 */
fun isNetworkException(e: Throwable): Boolean {
    // Walks the cause chain, so a wrapped network failure still counts; the first match decides.
    var t: Throwable? = e
    while (t != null) {
        when (t) {
            is UnknownHostException,
            is ConnectException,
            is SocketTimeoutException -> return true
            is IOException -> {
                // HTTP 错误响应来自服务器，不当作网络异常。
                if (t is Api.HttpException) return false
                // A null message matches nothing, and the walk moves on to the cause.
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
        // HttpException returns false before this, so its causes are never examined.
        t = t.cause
    }
    return false
}

/**
 * Runs block on the response, then closes it; cancelling the coroutine also cancels the call.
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
        override fun onFailure(call: Call, e: IOException) {
            // After cancellation the coroutine has already ended, so a late failure is dropped.
            if (!cont.isCancelled) cont.resumeWithException(e)
        }

        override fun onResponse(call: Call, response: Response) {
            // The response is closed so its connection is released even though nobody reads it.
            if (cont.isCancelled) {
                response.close()
                return
            }
            try {
                // use closes the body after block, and also when block throws; that exception is
                // rethrown to the caller.
                cont.resume(response.use { block(it) })
            } catch (e: Exception) {
                cont.resumeWithException(e)
            }
        }
    })
}
