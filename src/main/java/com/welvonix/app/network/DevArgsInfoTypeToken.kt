package com.welvonix.app.network

import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.device.DeviceArgsEntity

/**
 * Gson target type DeviceArgsEntity, captured through this TypeToken subclass at runtime.
 */
class DevArgsInfoTypeToken : TypeToken<DeviceArgsEntity>()
