package com.welvonix.app.network

import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.proxy.ProxyRegisterEntity

/**
 * Same ProxyRegisterEntity target as AppVersion, kept as its own token class.
 */
class Register : TypeToken<ProxyRegisterEntity>()
