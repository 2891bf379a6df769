/*
 * Gson token for Any, giving a loosely typed parsed response.
 */
package com.welvonix.app.network

import com.google.gson.reflect.TypeToken

class HttpPostSrvKeyLoginTypeToken : TypeToken<Any>()
