/*
 * Streams a URL's body into savePath through Api.getClient().executeCancelable and returns a
 * Result. Progress is reported after each chunk of up to 8 KB. HTTP errors, a missing body and I/O
 * failures become Result.failure. Cancellation is rethrown so the coroutine ends normally.
 */
package com.welvonix.app.network

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import okhttp3.Request

/**
 * 下载文件到 savePath，失败或取消时删除已写入的文件
 */
suspend fun CoroutineScope.downloadFileBlock(
    savePath: String,
    url: String,
    progress: (readLength: Long, totalLength: Long) -> Unit
): Result<File> {
    // mkdirs failing is not checked here; FileOutputStream then throws, and that lands in the
    // generic catch.
    val file = File(savePath).apply {
        parentFile?.mkdirs()
    }
    return try {
        Api.getClient().executeCancelable(Request.Builder().url(url).build()) { response ->
            if (!response.isSuccessful) {
                throw IOException("下载失败：${response.code}")
            }
            val body = response.body ?: throw IOException("响应体为空")
            val totalLength = body.contentLength()
            body.byteStream().use { inputStream ->
                FileOutputStream(file).use { outputStream ->
                    val buffer = ByteArray(8192)
                    var totalRead = 0L
                    var read: Int
                    while (inputStream.read(buffer).also { read = it } != -1) {
                        // Checked once per chunk; a cancelled scope throws CancellationException
                        // here, which the first catch handles.
                        ensureActive()
                        outputStream.write(buffer, 0, read)
                        totalRead += read
                        // contentLength is -1 when the size is unknown, and then no progress is
                        // reported.
                        if (totalLength > 0) {
                            progress(totalRead, totalLength)
                        }
                    }
                }
            }
            Result.success(file)
        }
    } catch (e: CancellationException) {
        // This catch must stay before the Exception catch, since CancellationException is itself
        // an Exception and would otherwise be turned into a failure.
        file.delete()
        throw e
    } catch (e: Exception) {
        file.delete()
        Result.failure(e)
    }
}
