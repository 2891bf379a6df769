package com.welvonix.app.network

import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.device.WineEntity

/**
 * Subclassing TypeToken keeps WineEntity as a runtime type for Gson parsing.
 */
class WineInfoTypeToken : TypeToken<WineEntity>()
