package com.welvonix.app.network

import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.device.BluetoothDeviceEntity

/**
 * Keeps List<BluetoothDeviceEntity> generic argument at runtime so Gson builds typed elements.
 */
class DevBluetoothListTypeToken : TypeToken<List<BluetoothDeviceEntity>>()
