package com.welvonix.app.entity.mine

/**
 * @des 意见反馈
 */
data class FeedbackEntity(
    val add_time: String?,
    val content: String?,
    val images: List<String>?,
    val stat: Int?,
    val reply_content: String?,
    val reply_time: String?
)
