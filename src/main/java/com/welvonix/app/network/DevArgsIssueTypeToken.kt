package com.welvonix.app.network

import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.device.DeviceIssueEntity

/**
 * Subclassing TypeToken keeps DeviceIssueEntity as a runtime type for Gson parsing.
 */
class DevArgsIssueTypeToken : TypeToken<DeviceIssueEntity>()
