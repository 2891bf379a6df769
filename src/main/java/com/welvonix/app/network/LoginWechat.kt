package com.welvonix.app.network

import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.auth.LoginEntity

/**
 * Same LoginEntity target as LoginAccount and LoginCode, as a separate class.
 */
class LoginWechat : TypeToken<LoginEntity>()
