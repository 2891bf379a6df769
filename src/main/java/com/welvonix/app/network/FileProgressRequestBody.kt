/*
 * A RequestBody that copies a file to OkHttp's sink in chunks of up to 8 KB, calling progress
 * after each write. contentLength reports the fileLength passed in, not file.length(), so the two
 * must agree.
 */
package com.welvonix.app.network

import java.io.File
import java.io.FileInputStream
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

//进度提交文件
class FileProgressRequestBody (private val fileMediaType: MediaType, private val fileLength: Long,
                               private val file: File,
                               private val progress: (readLength: Long, totalLength: Long) -> Unit) : RequestBody(){

    //返回文件类型
    override fun contentType(): MediaType {
        return fileMediaType
    }

    //返回文件长度
    override fun contentLength(): Long {
        return fileLength
    }

    //写入 写入要提交的数据
    override fun writeTo(sink: BufferedSink) {
        FileInputStream(file).use { inputStream ->
            var readLength : Long = 0
            val buffer = ByteArray(1024 * 8)
            while (true) {
                val read = inputStream.read(buffer)
                if (read == -1) {
                    break
                }
                sink.write(buffer, 0, read)
                readLength += read
                // The total is the declared fileLength; each writeTo call reopens the file and
                // counts from zero.
                progress(readLength, fileLength)
            }
        }
    }

}
