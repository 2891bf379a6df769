package com.welvonix.app.network

import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.family.FamilyMemberEntity

/**
 * Keeps List<FamilyMemberEntity> generic argument at runtime so Gson builds typed elements.
 */
class FamilyListTypeToken : TypeToken<List<FamilyMemberEntity>>()
