/*
 * Captures CmsEntity as a Gson TypeToken, with its type read from the generic superclass.
 */
package com.welvonix.app.network

import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.mine.CmsEntity

class CmsInfoSingleTypeToken : TypeToken<CmsEntity>()
