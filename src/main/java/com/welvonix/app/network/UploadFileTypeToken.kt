/*
 * Gson type for MyResponseBody<FileEntity>; the internal constructor limits creation to this
 * module.
 */
package com.welvonix.app.network

import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.MyResponseBody
import com.welvonix.app.entity.file.FileEntity

class UploadFileTypeToken internal constructor() : TypeToken<MyResponseBody<FileEntity>>()
