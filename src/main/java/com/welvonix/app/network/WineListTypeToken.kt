package com.welvonix.app.network

import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.device.WineEntity

/**
 * Keeps List<WineEntity> generic argument at runtime so Gson builds typed elements.
 */
class WineListTypeToken : TypeToken<List<WineEntity>>()
