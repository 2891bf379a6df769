package com.welvonix.app.network

import com.google.gson.reflect.TypeToken

/**
 * Payload is parsed as Boolean; the boxed type allows a null result.
 */
class FamilyMemberAddAuthTypeToken : TypeToken<Boolean>()
