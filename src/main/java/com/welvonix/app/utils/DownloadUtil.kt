package com.welvonix.app.utils

import android.app.Activity
import com.welvonix.app.network.Api
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

/**
 * 文件下载（升级包等），回调在 activity 的主线程执行
 */
class DownloadUtil private constructor() {

    /**
     * The app's client without its body logging, which would read the whole file into memory
     * before the first progress report.
     */
    private val client: OkHttpClient by lazy {
        Api.getClient().newBuilder().apply {
            interceptors().removeAll { it is HttpLoggingInterceptor }
        }.build()
    }

    /**
     * 下载 url 到 dir/name，已存在的同名文件会被覆盖
     */
    fun download(activity: Activity, url: String, dir: String, name: String, listener: OnDownloadListener) {
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                activity.runOnUiThread { listener.onDownloadFailed() }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val body = response.body
                    if (!response.isSuccessful || body == null) {
                        activity.runOnUiThread { listener.onDownloadFailed() }
                        return
                    }
                    val file = File(dir, name)
                    try {
                        file.parentFile?.mkdirs()
                        val total = body.contentLength()
                        var current = 0L
                        var lastProgress = -1
                        body.byteStream().use { input ->
                            file.outputStream().use { output ->
                                val buffer = ByteArray(8192)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read == -1) break
                                    output.write(buffer, 0, read)
                                    current += read
                                    // Without a content length no progress is reported; each
                                    // percent is reported once.
                                    if (total > 0) {
                                        val progress = (current * 100 / total).toInt()
                                        if (progress != lastProgress) {
                                            lastProgress = progress
                                            activity.runOnUiThread { listener.onDownloading(progress) }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (e: IOException) {
                        file.delete()
                        activity.runOnUiThread { listener.onIoFailed() }
                        return
                    }
                    activity.runOnUiThread { listener.onDownloadSuccess(file) }
                }
            }
        })
    }

    interface OnDownloadListener {
        /** 下载成功 */
        fun onDownloadSuccess(file: File?)

        /** 下载进度 0..100 */
        fun onDownloading(progress: Int)

        /** 请求失败或服务器返回错误 */
        fun onDownloadFailed()

        /** 读写文件失败 */
        fun onIoFailed()
    }

    companion object {
        private val instance: DownloadUtil by lazy { DownloadUtil() }

        fun get(): DownloadUtil = instance
    }
}
