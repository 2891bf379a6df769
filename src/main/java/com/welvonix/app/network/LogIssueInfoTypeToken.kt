package com.welvonix.app.network

import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.device.DeviceLogEntity

/**
 * Gson target type DeviceLogEntity, captured through this TypeToken subclass at runtime.
 */
class LogIssueInfoTypeToken : TypeToken<DeviceLogEntity>()
