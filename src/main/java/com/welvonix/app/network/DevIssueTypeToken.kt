package com.welvonix.app.network

import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.device.DeviceIssueEntity

/**
 * Same target type as DevArgsIssueTypeToken, DeviceIssueEntity, yet a distinct token class.
 */
class DevIssueTypeToken : TypeToken<DeviceIssueEntity>()
