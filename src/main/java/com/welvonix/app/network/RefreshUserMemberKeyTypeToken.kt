/*
 * Gson type for a map with String keys and untyped values.
 */
package com.welvonix.app.network

import com.google.gson.reflect.TypeToken

class RefreshUserMemberKeyTypeToken : TypeToken<Map<String, Any>>()
