package com.welvonix.app.network

import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.home.PageEntity

/**
 * Subclassing TypeToken keeps PageEntity as a runtime type for Gson parsing.
 */
class PageInfoTypeToken : TypeToken<PageEntity>()
