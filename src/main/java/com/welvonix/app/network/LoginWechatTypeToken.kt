package com.welvonix.app.network

import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.auth.LoginEntity

/**
 * Same LoginEntity target as LoginAccountTypeToken and LoginCodeTypeToken, as a separate class.
 */
class LoginWechatTypeToken : TypeToken<LoginEntity>()
