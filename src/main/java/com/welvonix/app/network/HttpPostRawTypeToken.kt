/*
 * Untyped Gson token; the JSON parses into generic maps, lists, primitives.
 */
package com.welvonix.app.network

import com.google.gson.reflect.TypeToken

class HttpPostRawTypeToken : TypeToken<Any>()
