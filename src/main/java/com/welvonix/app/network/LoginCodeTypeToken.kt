package com.welvonix.app.network

import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.auth.LoginEntity

/**
 * Same LoginEntity target as LoginAccountTypeToken, kept as its own token class.
 */
class LoginCodeTypeToken : TypeToken<LoginEntity>()
