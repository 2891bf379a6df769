package com.welvonix.app.network

import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.proxy.ProxyRegisterEntity

/**
 * Same ProxyRegisterEntity target as AppVersionTypeToken, kept as its own token class.
 */
class RegisterTypeToken : TypeToken<ProxyRegisterEntity>()
