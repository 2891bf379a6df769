package com.welvonix.app.utils.bluetooth

import java.util.concurrent.atomic.AtomicBoolean

/**
 * 配网取消标记。
 *
 * cancel() may be called from the UI thread while the BLE flow polls shouldCancel() from a
 * coroutine or a scan callback, so the flag is atomic. Once cancelled it stays cancelled; a new
 * run takes a new token.
 */
class BleProvisionCancelToken {
    private val cancelled = AtomicBoolean(false)

    /** 标记取消。 */
    fun cancel() {
        cancelled.set(true)
    }

    /** 是否已取消。 */
    fun shouldCancel(): Boolean = cancelled.get()
}
