/*
 * Gson type token that deserializes a response into ProxyRegisterEntity.
 */
package com.welvonix.app.network

import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.proxy.ProxyRegisterEntity

class ReregisterDeviceTypeToken : TypeToken<ProxyRegisterEntity>()
