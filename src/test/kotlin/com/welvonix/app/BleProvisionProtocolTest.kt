/*
 * Tests the provisioning exchange that BleProvisionProtocol.sendBleConfigCmd runs against a
 * simulated appliance. Before each test the appliances are installed and one of them is fetched.
 * send() then starts the call on the main dispatcher and steps the Robolectric main looper in 20
 * ms slices until the deferred result completes. Every progress stage lands in one list that is
 * shared across calls in a test, so a test that sends twice clears it in between. The assertions
 * then read the appliance's recorded writes and the Wi-Fi and server fields it stored.
 */
package com.welvonix.app

import android.os.Looper
import android.os.SystemClock
import com.welvonix.app.utils.bluetooth.BleConfigProgress
import com.welvonix.app.utils.bluetooth.BleConfigProgress.AllowConfig
import com.welvonix.app.utils.bluetooth.BleConfigProgress.ConfigFail
import com.welvonix.app.utils.bluetooth.BleConfigProgress.LinkFail
import com.welvonix.app.utils.bluetooth.BleConfigProgress.LinkSuccess
import com.welvonix.app.utils.bluetooth.BleConfigProgress.Reconnect
import com.welvonix.app.utils.bluetooth.BleConfigResult
import com.welvonix.app.utils.bluetooth.BleProvisionCrypto
import com.welvonix.app.utils.bluetooth.BleProvisionProtocol
import com.welvonix.host.BleAppliance
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The FEE8 provisioning exchange of BleProvisionProtocol against the appliance stand-in. */
class BleProvisionProtocolTest : AppTest() {
    private lateinit var appliance: BleAppliance
    private val progress = mutableListOf<BleConfigProgress>()
    /**
     * Built once per test instance. Its length sets the packet split checked below: payloads of
     * 17, 17 and 5 rebuild it exactly, so it is 39 bytes long.
     */
    private val config = BleProvisionCrypto.getConfigData("HomeWiFi", "wifi-pass-1", "9088&203.0.113.10")

    @Before
    fun installAppliances() {
        // Runs before each test. The appliance fetched by this address is the one every send
        // targets.
        BleAppliance.install(server, "HomeWiFi", "wifi-pass-1")
        appliance = BleAppliance.get("a4c138f0e2b1")
    }

    /** Runs sendBleConfigCmd on the main thread, as the add page does, letting looper time pass. */
    private fun send(configBytes: ByteArray, shouldCancel: () -> Boolean = { false }): BleConfigResult {
        // The coroutine runs on the main looper, so it only moves forward while the loop below
        // idles that looper.
        val run = CoroutineScope(Dispatchers.Main).async {
            BleProvisionProtocol(RuntimeEnvironment.getApplication()).sendBleConfigCmd(
                appliance.address, configBytes, shouldCancel = shouldCancel, onProgress = { progress.add(it) })
        }
        // idleFor advances SystemClock uptime, so two minutes means looper time and not wall time.
        // That is at most 120000 / 20 = 6000 idle steps.
        val deadline = SystemClock.uptimeMillis() + 120_000
        while (!run.isCompleted && SystemClock.uptimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        assertTrue("no result within two minutes", run.isCompleted)
        // The deferred has already completed here, so await returns at once, or rethrows what the
        // call threw.
        return runBlocking { run.await() }
    }

    /**
     * The command words compared below are plain ASCII.
     */
    private fun text(bytes: ByteArray) = String(bytes, Charsets.US_ASCII)

    @Test
    fun configGoesIn17BytePiecesAndSuccessCarriesTheDeviceKey() {
        assertEquals(BleConfigResult(true, appliance.devKey), send(config))
        assertEquals(listOf(AllowConfig, Reconnect, LinkSuccess), progress)
        val writes = appliance.writes()
        // The first write is the request to start configuring and the last is the acknowledgement.
        // Every write in between is a data packet.
        assertEquals(listOf("MSCONFIG", "CONFIG_ACK"), listOf(text(writes.first()), text(writes.last())))
        val packets = writes.subList(1, writes.size - 1)
        // Each packet starts with a three-byte header: a 1-based index, the packet count and the
        // payload length. For 39 config bytes that gives 1/3/17, 2/3/17 and 3/3/5.
        assertEquals(listOf(listOf(1, 3, 17), listOf(2, 3, 17), listOf(3, 3, 5)),
            packets.map { packet -> packet.take(3).map { it.toInt() } })
        // Stripping the three header bytes and joining the payloads in order must give back config
        // byte for byte, with nothing lost, reordered or padded.
        assertArrayEquals(config, packets.fold(ByteArray(0)) { joined, packet -> joined + packet.copyOfRange(3, packet.size) })
        assertEquals(listOf("HomeWiFi", "wifi-pass-1", "9088&203.0.113.10"),
            listOf(appliance.ssid(), appliance.password(), appliance.serverInfo()))
    }

    @Test
    fun unreadableConfigEndsInConfigFailAndAWrongPasswordInLinkFail() {
        // Without its last byte the config can't be read by the appliance. The acknowledgement is
        // still written, but progress stops at ConfigFail and never reaches Reconnect.
        assertEquals(BleConfigResult(false), send(config.copyOf(config.size - 1)))
        assertEquals(listOf(AllowConfig, ConfigFail), progress)
        assertEquals("CONFIG_ACK", text(appliance.writes().last()))

        progress.clear()
        // A readable config with the wrong password gets through the data phase to Reconnect, then
        // ends in LinkFail, and the appliance stays offline.
        assertEquals(BleConfigResult(false), send(BleProvisionCrypto.getConfigData("HomeWiFi", "wrong-pass", "9088&203.0.113.10")))
        assertEquals(listOf(AllowConfig, Reconnect, LinkFail), progress)
        assertFalse(appliance.isOnline)
    }

    @Test
    fun cancelWhileTheDeviceJoinsEndsCancelledWithoutSuccess() {
        // The cancel check turns true once Reconnect has been reported, that is, while the device
        // joins the network. No later stage may follow.
        val result = send(config) { Reconnect in progress }
        assertTrue(result.cancelled)
        assertFalse(result.success)
        assertEquals(listOf(AllowConfig, Reconnect), progress)
    }

    @Test
    fun aLinkThatDropsDuringDiscoveryOrTheNotifySetupEndsInFailureNotAHang() {
        // The link is dropped first during service discovery and then, for the second send, during
        // the notify setup. Both sends must come back failed before the two-minute limit. With no
        // stage reported and nothing written, the failure comes before the start request.
        appliance.dropLinkAt("discovery")
        assertEquals(BleConfigResult(false), send(config))
        appliance.dropLinkAt("cccd")
        assertEquals(BleConfigResult(false), send(config))
        assertTrue(progress.isEmpty())
        assertTrue(appliance.writes().isEmpty())
    }
}
