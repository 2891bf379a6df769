/*
 * Captures CodeVerifyEntity as a Gson TypeToken so Gson has a concrete target type.
 */
package com.welvonix.app.network

import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.auth.CodeVerifyEntity

class CodeSendTypeToken : TypeToken<CodeVerifyEntity>()
