package com.welvonix.app.utils.bluetooth

// Clears the pending connect continuation once it is cancelled.
private class ConnectCancelHandler(
    private val session: BleProvisionProtocol.GattSession,
) : (Throwable?) -> Unit {
    /**
     * Runs on cancellation and drops the stored continuation so nothing resumes it afterwards.
     */
    override fun invoke(throwable: Throwable?) {
        session.connectCont = null
    }
}
