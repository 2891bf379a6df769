package com.welvonix.app.network

import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.device.DeviceArgsEntity

/**
 * Subclassing keeps the List element type DeviceArgsEntity, which erasure would otherwise drop.
 */
class DevArgsListTypeToken : TypeToken<List<DeviceArgsEntity>>()
