package com.welvonix.app.network

import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.device.DeviceEntity

/**
 * Keeps List<DeviceEntity> element type at runtime; same shape as DevDemoListTypeToken.
 */
class DevListTypeToken : TypeToken<List<DeviceEntity>>()
