/*
 * Captures ProxyRegisterEntity as a Gson TypeToken so Gson can read the type at runtime.
 */
package com.welvonix.app.network

import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.proxy.ProxyRegisterEntity

class AppVersionTypeToken : TypeToken<ProxyRegisterEntity>()
