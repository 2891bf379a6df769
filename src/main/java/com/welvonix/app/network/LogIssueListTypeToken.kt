package com.welvonix.app.network

import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.device.DeviceLogEntity

/**
 * Keeps List<DeviceLogEntity> generic argument at runtime so Gson builds typed elements.
 */
class LogIssueListTypeToken : TypeToken<List<DeviceLogEntity>>()
