package com.welvonix.app.network

import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.device.DeviceEntity

/**
 * Keeps List<DeviceEntity> generic argument at runtime so Gson builds typed elements.
 */
class DevDemoListTypeToken : TypeToken<List<DeviceEntity>>()
