/*
 * Captures MyResponseBody<String> for Gson, keeping the String argument at runtime.
 */
package com.welvonix.app.network

import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.MyResponseBody

class HttpPostResponseTypeToken : TypeToken<MyResponseBody<String>>()
