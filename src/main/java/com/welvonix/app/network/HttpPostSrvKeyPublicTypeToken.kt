/*
 * Untyped Gson token, so callers cast the parsed result themselves.
 */
package com.welvonix.app.network

import com.google.gson.reflect.TypeToken

class HttpPostSrvKeyPublicTypeToken : TypeToken<Any>()
