package com.welvonix.app.network

import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.auth.CodeVerifyEntity

/**
 * Also targets CodeVerifyEntity; it is a separate class from CodeSendTypeToken, not an alias.
 */
class CodeVerifyTypeToken : TypeToken<CodeVerifyEntity>()
