/*
 * Gson token with Any type; the parsed result needs casting before use.
 */
package com.welvonix.app.network

import com.google.gson.reflect.TypeToken

class HttpPostSrvKeyPrivateTypeToken : TypeToken<Any>()
