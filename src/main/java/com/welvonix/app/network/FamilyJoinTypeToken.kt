package com.welvonix.app.network

import com.google.gson.reflect.TypeToken

/**
 * Payload is parsed as a plain String through this TypeToken subclass.
 */
class FamilyJoinTypeToken : TypeToken<String>()
