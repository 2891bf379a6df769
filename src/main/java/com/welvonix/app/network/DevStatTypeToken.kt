package com.welvonix.app.network

import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.device.DeviceStatEntity

/**
 * Subclassing TypeToken keeps DeviceStatEntity as a runtime type for Gson parsing.
 */
class DevStatTypeToken : TypeToken<DeviceStatEntity>()
