package com.welvonix.app.network

import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.family.FamilyCodeEntity

/**
 * Subclassing TypeToken keeps FamilyCodeEntity as a runtime type for Gson parsing.
 */
class FamilyQrcodeTypeToken : TypeToken<FamilyCodeEntity>()
