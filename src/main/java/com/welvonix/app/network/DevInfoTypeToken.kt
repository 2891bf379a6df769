package com.welvonix.app.network

import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.device.DeviceInfoEntity

/**
 * Gson target type DeviceInfoEntity, captured through this TypeToken subclass at runtime.
 */
class DevInfoTypeToken : TypeToken<DeviceInfoEntity>()
