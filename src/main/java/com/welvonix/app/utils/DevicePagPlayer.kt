/*
 * Downloads PAG animation bytes over HTTP, keeps them in a shared in-memory map keyed by URL, and
 * plays them on a PAGView. play gets bytes through loadBytes, decodes them on the IO dispatcher,
 * then sets up and starts the view on the main thread. stop undoes what play set on the view, and
 * clearCache empties the map so the next play downloads again.
 */
package com.welvonix.app.utils

import android.util.Log
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.libpag.PAGFile
import org.libpag.PAGView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

object DevicePagPlayer {
    private const val TAG = "DevicePagPlayer"

    /** 按原始 URL 缓存字节 */
    private val bufferCache = ConcurrentHashMap<String, ByteArray>()

    suspend fun loadBytes(url: String): ByteArray? = withContext(Dispatchers.IO) {
        // A cache hit returns the stored array itself with no network request, so every caller
        // shares that one instance.
        bufferCache[url]?.let { return@withContext it }
        runCatching {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 20_000
                requestMethod = "GET"
            }
            try {
                // Any status other than 200, including other 2xx codes, gives null and caches
                // nothing.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "pag request ${conn.responseCode} $url")
                    return@runCatching null
                }
                val bytes = conn.inputStream.use { it.readBytes() }
                // An empty body is returned but not cached, so the next call requests it again.
                if (bytes.isNotEmpty()) bufferCache[url] = bytes
                bytes
            } finally {
                conn.disconnect()
            }
        }.onFailure { Log.e(TAG, "pag download failed: $url", it) }.getOrNull()
    }

    suspend fun play(pagView: PAGView, url: String) {
        // A null from the download or the decode ends play quietly and leaves the view untouched.
        val bytes = loadBytes(url) ?: return
        val pagFile = withContext(Dispatchers.IO) { PAGFile.Load(bytes) } ?: return
        // Android views must be changed on the main thread, so composition, visibility and play()
        // run on Dispatchers.Main.
        withContext(Dispatchers.Main) {
            pagView.composition = pagFile
            pagView.setRepeatCount(0)
            pagView.visibility = View.VISIBLE
            pagView.play()
        }
    }

    fun stop(pagView: PAGView?) {
        pagView ?: return
        pagView.stop()
        pagView.composition = null
        pagView.visibility = View.GONE
    }

    fun clearCache() {
        bufferCache.clear()
    }
}
