package com.welvonix.app.network

import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.mine.FeedbackEntity

/**
 * Keeps List<FeedbackEntity> generic argument at runtime so Gson builds typed elements.
 */
class FeedbackListTypeToken : TypeToken<List<FeedbackEntity>>()
