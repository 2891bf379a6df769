package com.welvonix.app.network

import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.mine.ProfileEntity

/**
 * Gson target type ProfileEntity, captured through this TypeToken subclass at runtime.
 */
class ProfileTypeToken : TypeToken<ProfileEntity>()
