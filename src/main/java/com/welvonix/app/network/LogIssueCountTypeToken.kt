package com.welvonix.app.network

import com.google.gson.reflect.TypeToken

/**
 * Payload is parsed as Int; Gson yields a boxed Integer, possibly null.
 */
class LogIssueCountTypeToken : TypeToken<Int>()
