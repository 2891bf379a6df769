package com.welvonix.app.network

import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.auth.LoginEntity

/**
 * Subclassing TypeToken keeps LoginEntity as a runtime type for Gson parsing.
 */
class LoginAccountTypeToken : TypeToken<LoginEntity>()
