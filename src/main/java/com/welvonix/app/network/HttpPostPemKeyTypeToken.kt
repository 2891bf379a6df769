/*
 * Gson type token for Any, parsing into maps, lists or primitives.
 */
package com.welvonix.app.network

import com.google.gson.reflect.TypeToken

class HttpPostPemKeyTypeToken : TypeToken<Any>()
