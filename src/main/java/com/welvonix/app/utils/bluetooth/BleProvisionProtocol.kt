/*
 * Sends commands to a BLE device over one of two GATT services and waits for its replies as
 * suspend calls. Each public send call builds a GattSession through connectAndPrepare, which
 * connects, finds the service whose short UUID ends with the given suffix, picks a write and a
 * notify characteristic and enables notifications. The session then runs either the text-driven
 * config flow or the single-reply message flow, and the caller closes it in a finally block.
 * GattSession turns each Android GATT callback into a resumed continuation held in one slot per
 * operation kind, so only one operation of each kind can be waited on at a time. Notifications
 * reach the flows through notifyListener, which feeds an unbounded Channel that the flow polls.
 */
package com.welvonix.app.utils.bluetooth

import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Build
import android.util.Log
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * BLE 配网与消息协议实现。
 *
 * <p>负责：
 * 1) 配网 FEE8 通道交互。
 * 2) 消息 FEE7 通道交互。
 * 3) 低层 GATT 的连接、服务发现、notify/write 管理。</p>
 */
class BleProvisionProtocol(
    /** 上下文，用于 BLE 连接与权限能力获取。 */
    private val context: Context
) {
    /** 日志标签。 */
    internal val tag = "BleProvisionUtil"

    /** 获取系统 BluetoothManager。 */
    internal fun getManager(): BluetoothManager? {
        // The cast uses as?, so a missing or unexpected service yields null. Callers treat null as
        // failure: GattSession.connect returns false and waitForTargetBleDevice reports TIMEOUT.
        return context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    }

    /**
     * 执行配网命令。
     *
     * @param deviceId 目标 BLE 设备 MAC。
     * @param configBytes 配网参数字节。
     * @param timeoutMs 总超时。
     * @param shouldCancel 外部取消标记。
     * @param onProgress 阶段回调。
     */
    suspend fun sendBleConfigCmd(
        deviceId: String,
        configBytes: ByteArray,
        timeoutMs: Long = DEFAULT_CONFIG_TIMEOUT_MS,
        shouldCancel: (() -> Boolean)? = null,
        onProgress: ((BleConfigProgress) -> Unit)? = null
    ): BleConfigResult {
        // timeoutMs bounds only the config flow below. The connect-and-prepare retries run before
        // it, outside withTimeoutOrNull, and have their own per-attempt limits.
        Log.d(tag, "sendBleConfigCmd() start deviceId=$deviceId payload=${configBytes.size} timeoutMs=$timeoutMs")
        // 连接并发现 FEE8 服务特征，失败直接返回。
        val session = connectAndPrepare(deviceId, WIFI_SERVICE_UUID_SUFFIX, shouldCancel) ?: return BleConfigResult(false)
        return try {
            // When time runs out, withTimeoutOrNull cancels awaitConfigFlow and yields null, which
            // becomes a plain failure result below. A cancel noticed inside the flow returns its
            // own result before that happens.
            val result = withTimeoutOrNull(timeoutMs) {
                session.awaitConfigFlow(configBytes, shouldCancel, onProgress)
            }
            if (result == null) {
                Log.e(tag, "sendBleConfigCmd() timeout deviceId=$deviceId")
            } else {
                Log.d(tag, "sendBleConfigCmd() end result=$result")
            }
            result ?: BleConfigResult(false)
        } finally {
            // This runs on success, failure, timeout and exceptions, so every prepared session is
            // disconnected. close also suspends for its post-close delay, so this call returns
            // only after that delay.
            session.close()
        }
    }

    /**
     * 执行消息命令。
     *
     * @param deviceId 目标 BLE 设备 MAC。
     * @param commandHex 命令 Hex。
     */
    suspend fun sendBleMessageCmd(
        deviceId: String,
        commandHex: String,
        timeoutMs: Long = DEFAULT_MESSAGE_TIMEOUT_MS,
        shouldCancel: (() -> Boolean)? = null
    ): BleMessageResult {
        // A hex string that fails to parse ends the call before any scan or connection is
        // attempted.
        val commandBytes = BleProvisionCrypto.hexByteStringToNumberArray(commandHex) ?: return BleMessageResult(false)
        Log.d(tag, "sendBleMessageCmd() start deviceId=$deviceId hex=$commandHex bytes=${commandBytes.size}")
        // 准备前先等待目标设备广播。
        if (shouldCancel?.invoke() == true) return BleMessageResult(false, null, true)
        // TIMEOUT covers three cases: no scanner available, a failed scan start, and no matching
        // advertisement within the scan window.
        when (waitForTargetBleDevice(deviceId, shouldCancel)) {
            BleDeviceScanResult.CANCELLED -> return BleMessageResult(false, null, true)
            BleDeviceScanResult.TIMEOUT -> {
                Log.e(tag, "未搜索到目标 BLE 设备 deviceId=$deviceId")
                return BleMessageResult(false)
            }
            BleDeviceScanResult.FOUND -> Unit
        }
        // 连接并发现 FEE7 服务特征，失败直接返回。
        val session = connectAndPrepare(deviceId, KEY_SERVICE_UUID_SUFFIX, shouldCancel) ?: return BleMessageResult(false)
        return try {
            // As in the config call, only the message flow counts against timeoutMs; the scan and
            // connect steps before it do not.
            val result = withTimeoutOrNull(timeoutMs) {
                session.awaitMessageFlow(commandBytes, shouldCancel)
            }
            if (result == null) {
                Log.e(tag, "sendBleMessageCmd() timeout deviceId=$deviceId hex=$commandHex")
            } else {
                Log.d(tag, "sendBleMessageCmd() end result=$result")
            }
            result ?: BleMessageResult(false)
        } finally {
            session.close()
        }
    }

    /**
     * 建立连接并预置指定的服务通道。
     *
     * @param deviceId 目标设备 MAC。
     * @param serviceShortUuidSuffix 服务短 UUID 后缀（例如 FEE8/FEE7）。
     * @return 可用的 GATT 会话，失败返回 null。
     *
     * <p>流程：
     * 1) 循环执行连接 + 服务发现；
     * 2) 任一阶段失败则断开并重试；
     * 3) 成功时返回已完成 notify 订阅的会话。</p>
     */
    private suspend fun connectAndPrepare(
        deviceId: String,
        serviceShortUuidSuffix: String,
        shouldCancel: (() -> Boolean)?
    ): GattSession? {
        // Cancel is checked only once, before the first attempt. Later attempts still run even if
        // shouldCancel turns true meanwhile.
        if (shouldCancel?.invoke() == true) {
            Log.w(tag, "connectAndPrepare() cancelled before connect deviceId=$deviceId")
            return null
        }
        // Each attempt uses a fresh GattSession, so no callback slot or characteristic from a
        // failed attempt carries over. For example, with three attempts, RETRY_DELAY_MS is waited
        // after attempts 1 and 2 but not after 3.
        repeat(CONNECT_ATTEMPTS) { index ->
            Log.d(tag, "connectAndPrepare() attempt=${index + 1}/$CONNECT_ATTEMPTS deviceId=$deviceId")
            val session = GattSession(context, deviceId, getManager())
            val connected = session.connect(CONNECT_TIMEOUT_MS)
            if (connected && session.discoverAndPrepare(serviceShortUuidSuffix)) {
                Log.d(tag, "connectAndPrepare() ready deviceId=$deviceId")
                return session
            }
            // 单次失败后立即清理会话。
            Log.w(tag, "connectAndPrepare() attempt failed, close session deviceId=$deviceId")
            // close includes its own post-close delay, so a failed attempt waits that delay plus
            // RETRY_DELAY_MS before the next attempt begins.
            session.close()
            if (index < CONNECT_ATTEMPTS - 1) delay(RETRY_DELAY_MS)
        }
        Log.e(tag, "connectAndPrepare() all attempts failed deviceId=$deviceId")
        return null
    }

    /** 判断扫描结果是否为目标设备：名称以 HCK2 开头且地址一致。 */
    internal fun isTargetBleDevice(name: String, scanDeviceId: String?, bleDeviceId: String): Boolean {
        // Both conditions must hold. The address is compared with ==, so deviceId must match the
        // scanned address string exactly, including letter case.
        return name.startsWith(BLE_TARGET_DEVICE_NAME_PREFIX) && scanDeviceId == bleDeviceId
    }

    /** 解析扫描到的设备名：优先广播记录中的名称，其次设备名，均无时返回空串。 */
    internal fun resolveScanDeviceName(result: ScanResult): String {
        // A blank advertised name is treated like a missing one, so the name falls through to the
        // device's stored name.
        val deviceName = result.scanRecord?.deviceName
        if (!deviceName.isNullOrBlank()) return deviceName
        return result.device?.name ?: ""
    }

    /**
     * 扫描等待目标设备广播。
     *
     * @return 找到目标、超时或外部取消。
     */
    private suspend fun waitForTargetBleDevice(
        deviceId: String,
        shouldCancel: (() -> Boolean)?
    ): BleDeviceScanResult = coroutineScope {
        // With no manager, adapter or scanner, the scan is reported as TIMEOUT, the same outcome
        // as not finding the device.
        val scanner = getManager()?.adapter?.bluetoothLeScanner
            ?: return@coroutineScope BleDeviceScanResult.TIMEOUT
        // The callback is held outside the continuation so the finally block can stop the scan on
        // every exit path, including timeout and cancellation. It is set before startScan, so any
        // scan that started can be stopped.
        var scanCallback: ScanCallback? = null
        try {
            // The scan lasts at most 10 seconds. A timeout makes withTimeoutOrNull return null,
            // which is mapped to TIMEOUT below.
            withTimeoutOrNull(10_000) {
                suspendCancellableCoroutine<BleDeviceScanResult> { cont ->
                    val callback = object : ScanCallback() {
                        override fun onScanResult(callbackType: Int, result: ScanResult) {
                            // shouldCancel is polled only when some advertisement arrives. If
                            // nothing nearby is advertising, a cancel is noticed only when the 10
                            // s window ends.
                            if (shouldCancel?.invoke() == true) {
                                cont.safeResumeScan(BleDeviceScanResult.CANCELLED)
                                return
                            }
                            // Results from other devices are ignored and scanning continues; only
                            // a match resumes the wait.
                            if (isTargetBleDevice(resolveScanDeviceName(result), result.device?.address, deviceId)) {
                                cont.safeResumeScan(BleDeviceScanResult.FOUND)
                            }
                        }

                        // A scan that fails to start is reported as TIMEOUT, so callers cannot
                        // tell it apart from not finding the device.
                        override fun onScanFailed(errorCode: Int) {
                            cont.safeResumeScan(BleDeviceScanResult.TIMEOUT)
                        }
                    }
                    scanCallback = callback
                    scanner.startScan(callback)
                }
            } ?: BleDeviceScanResult.TIMEOUT
        } finally {
            scanCallback?.let { scanner.stopScan(it) }
        }
    }

    /** 仅在协程仍活跃时恢复扫描结果，避免重复 resume。 */
    internal fun CancellableContinuation<BleDeviceScanResult>.safeResumeScan(result: BleDeviceScanResult) {
        // Scan callbacks can keep arriving after the first resume, or after the timeout cancels
        // the wait. The isActive check turns those later calls into no-ops instead of a second
        // resume, which would throw.
        if (isActive) resume(result)
    }

    /** 连接会话生命周期管理类。 */
    internal class GattSession(
        private val context: Context,
        private val deviceId: String,
        private val bluetoothManager: BluetoothManager?
    ) {
        /** GATT 实例。 */
        private var gatt: android.bluetooth.BluetoothGatt? = null

        /** 连接等待协程。 */
        internal var connectCont: kotlinx.coroutines.CancellableContinuation<Boolean>? = null

        /** 服务发现等待协程。 */
        private var discoverCont: kotlinx.coroutines.CancellableContinuation<Boolean>? = null

        /** 写回调等待协程。 */
        private var writeCont: kotlinx.coroutines.CancellableContinuation<Boolean>? = null

        /** 描述符写回调等待协程。 */
        private var descriptorCont: kotlinx.coroutines.CancellableContinuation<Boolean>? = null

        /** 当前选中的写特征。 */
        private var writeCharacteristic: BluetoothGattCharacteristic? = null

        /** 当前选中的 notify/indicate 特征。 */
        private var notifyCharacteristic: BluetoothGattCharacteristic? = null

        /** 是否使用 indicate（默认 notify）。 */
        private var notifyUseIndicate: Boolean = false

        /** 当前通知回调的目标处理器。 */
        private var notifyListener: ((ByteArray) -> Unit)? = null

        /** 统一处理 GATT 回调入口。 */
        private val callback = object : BluetoothGattCallback() {
            /** 连接状态变化回调。 */
            override fun onConnectionStateChange(gatt: android.bluetooth.BluetoothGatt, status: Int, newState: Int) {
                // Any status other than a successful connect resolves the pending connect as
                // false. Once connect() has returned, connectCont is null and the event only ends
                // the other waits.
                if (status == android.bluetooth.BluetoothGatt.GATT_SUCCESS && newState == android.bluetooth.BluetoothProfile.STATE_CONNECTED) {
                    // 连接握手完成后唤醒 connect 协程。
                    connectCont?.let { safeResume(it, true) }
                } else {
                    // 任意非预期状态都按失败通知上层。
                    connectCont?.let { safeResume(it, false) }
                    // A dropped link also ends the discovery, descriptor or write wait in
                    // progress, whose callback will not come.
                    discoverCont?.let { safeResume(it, false) }
                    descriptorCont?.let { safeResume(it, false) }
                    writeCont?.let { safeResume(it, false) }
                }
            }

            /** 服务发现完成回调。 */
            override fun onServicesDiscovered(gatt: android.bluetooth.BluetoothGatt, status: Int) {
                // Resolves true only for GATT_SUCCESS; any other status makes discoverAndPrepare
                // fail that attempt. If no discovery is waiting, the event is dropped.
                discoverCont?.let { safeResume(it, status == android.bluetooth.BluetoothGatt.GATT_SUCCESS) }
            }

            /** 特征写入回调。 */
            override fun onCharacteristicWrite(
                gatt: android.bluetooth.BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int
            ) {
                // Resumes whichever writeBytes call is waiting. Because there is only one slot, a
                // second characteristic write must not start before this fires; the flows keep
                // this rule by awaiting each write in sequence.
                writeCont?.let { safeResume(it, status == android.bluetooth.BluetoothGatt.GATT_SUCCESS) }
            }

            /** 描述符写入回调（通常用于 cccd）。 */
            override fun onDescriptorWrite(
                gatt: android.bluetooth.BluetoothGatt,
                descriptor: BluetoothGattDescriptor,
                status: Int
            ) {
                // Resumes the CCCD write started by enableNotify. Like the write slot, it supports
                // one pending descriptor write at a time.
                descriptorCont?.let { safeResume(it, status == android.bluetooth.BluetoothGatt.GATT_SUCCESS) }
            }

            /** 通知数据回调（API 33+）。 */
            override fun onCharacteristicChanged(
                gatt: android.bluetooth.BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray
            ) {
                // The listener only hands the bytes to a Channel, so no flow logic runs on the
                // callback thread. When no flow is running, notifyListener is null and the data is
                // dropped.
                notifyListener?.invoke(value)
            }

            /** 通知数据回调（API 32 及以下兼容）。 */
            @Deprecated("Used for compatibility below API 33")
            override fun onCharacteristicChanged(
                gatt: android.bluetooth.BluetoothGatt,
                characteristic: BluetoothGattCharacteristic
            ) {
                // The check keeps this overload from delivering anything on API 33 and above,
                // where the value-carrying overload above handles notifications. A null value is
                // passed on as an empty array.
                if (Build.VERSION.SDK_INT < 33) {
                    notifyListener?.invoke(characteristic.value ?: byteArrayOf())
                }
            }
        }

        /**
         * 发起 GATT 连接并等待连接结果。
         *
         * @param timeoutMs 单次连接超时时间。
         */
        suspend fun connect(timeoutMs: Long): Boolean {
            // A missing manager or adapter fails the attempt without connecting; connectAndPrepare
            // then closes this session and retries.
            val manager = bluetoothManager ?: return false
            val adapter = manager.adapter ?: return false
            val device = try {
                // MAC 格式不合法时直接快速失败，避免阻塞在连接阶段。
                adapter.getRemoteDevice(deviceId)
            } catch (_: IllegalArgumentException) {
                Log.e("BleProvisionUtil", "connect() invalid deviceId=$deviceId")
                return false
            }
            Log.d("BleProvisionUtil", "connect() begin deviceId=$deviceId timeout=$timeoutMs")
            return withTimeoutOrNull(timeoutMs) {
                suspendCancellableCoroutine<Boolean> { cont ->
                    connectCont = cont
                    // autoConnect false makes this a direct connection attempt, and TRANSPORT_LE
                    // requests the LE transport. connectCont is already set, so a state change
                    // arriving at once still finds the slot. The handle is stored so later steps
                    // and close can use it, even when the connect times out.
                    gatt = device.connectGatt(context, false, callback, android.bluetooth.BluetoothDevice.TRANSPORT_LE)
                    cont.invokeOnCancellation { connectCont = null }
                }
            }.also {
                // The slot is cleared on every outcome, so a later disconnect event cannot resume
                // this finished wait. A timeout yields null, which becomes false.
                connectCont = null
                Log.d("BleProvisionUtil", "connect() done deviceId=$deviceId success=${it == true}")
            } ?: false
        }

        /**
         * 发现服务并绑定目标特征。
         *
         * @param serviceShortUuidSuffix 目标服务短 UUID 后缀。
         */
        suspend fun discoverAndPrepare(serviceShortUuidSuffix: String): Boolean {
            // Requires a successful connect; without a gatt handle the attempt fails at once.
            val gatt = gatt ?: return false
            Log.d("BleProvisionUtil", "discoverAndPrepare() discoverServices")
            // Discovery that reports nothing within 10 s counts as failed, like a connect.
            val discovered = withTimeoutOrNull(10_000) {
                suspendCancellableCoroutine<Boolean> { cont ->
                    discoverCont = cont
                    // A false return means the request never started, so no callback will come.
                    // The slot is cleared and the wait resolves false immediately.
                    if (!gatt.discoverServices()) {
                        discoverCont = null
                        cont.resume(false)
                    }
                    cont.invokeOnCancellation { discoverCont = null }
                }
            } ?: false
            // The slot is cleared after any outcome, including timeout, so a late
            // onServicesDiscovered cannot resume a finished wait.
            discoverCont = null
            if (!discovered) {
                Log.e("BleProvisionUtil", "discoverAndPrepare() discover failed")
                return false
            }

            // 按短 UUID 后缀匹配目标服务（FEE8/FEE7 等）。
            val service = gatt.services.firstOrNull { svc ->
                svc.uuid.toString().uppercase(Locale.US).substringBefore('-').endsWith(serviceShortUuidSuffix)
            } ?: return false
            // The match above takes the UUID text up to its first dash, in upper case; for
            // example, 0000fee8-0000-... gives 0000FEE8, which ends with FEE8. The suffix must
            // therefore be upper case, and the first matching service wins.
            Log.d("BleProvisionUtil", "discoverAndPrepare() service=${service.uuid}")

            // Both selections below take the first matching characteristic in the order the
            // service lists them.
            val characteristics = service.characteristics

            // 写特征优先 write（有回包），无 write 则 fallback writeNoResponse。
            writeCharacteristic = characteristics.firstOrNull {
                (it.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
            } ?: characteristics.firstOrNull {
                (it.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
            }

            // notify 优先使用具备 cccd 描述符的特征，其次 indicate。
            val notifyCharacteristic = characteristics.firstOrNull {
                (it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 &&
                    it.getDescriptor(UUID.fromString(CCCD_UUID)) != null
            } ?: characteristics.firstOrNull {
                (it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
            } ?: characteristics.firstOrNull {
                (it.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0 &&
                    it.getDescriptor(UUID.fromString(CCCD_UUID)) != null
            } ?: characteristics.firstOrNull {
                (it.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
            }
            // The field is stored even when null; the check below then fails the attempt.
            this.notifyCharacteristic = notifyCharacteristic

            if (writeCharacteristic == null || notifyCharacteristic == null) {
                Log.e("BleProvisionUtil", "discoverAndPrepare() write/notify characteristic missing")
                return false
            }
            // Indicate is used only when the chosen characteristic lacks NOTIFY and has INDICATE.
            // A characteristic with both properties uses notify.
            notifyUseIndicate = (notifyCharacteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0 &&
                (notifyCharacteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
            Log.d("BleProvisionUtil", "discoverAndPrepare() write=${writeCharacteristic?.uuid} notify=${notifyCharacteristic?.uuid}")

            // enableNotify needs the CCCD descriptor, so a characteristic picked by a fallback
            // that did not require one fails here.
            if (!enableNotify()) {
                Log.e("BleProvisionUtil", "discoverAndPrepare() enableNotify failed")
                return false
            }
            // notify 打开后稍作等待再返回。
            delay(NOTIFY_BEFORE_WRITE_DELAY_MS)
            Log.d("BleProvisionUtil", "discoverAndPrepare() notify ready")
            return true
        }

        /**
         * 配网主流程：发送配网命令并等待回包。
         *
         * @return 完整配网结果（成功/失败/设备回传名）。
         */
        suspend fun awaitConfigFlow(
            configBytes: ByteArray,
            shouldCancel: (() -> Boolean)?,
            onProgress: ((BleConfigProgress) -> Unit)?
        ): BleConfigResult {
            // 用 Channel 串行化 notify 类型事件，简化状态机流程。
            val responses = Channel<ByteArray>(Channel.UNLIMITED)
            // This replaces any earlier listener, and notifications that arrived before this line
            // are lost. trySend on an unlimited channel does not fail for lack of capacity, so the
            // GATT callback never waits on the flow.
            notifyListener = { responses.trySend(it) }

            // MSCONFIG opens the exchange; the device's text replies drive every later step.
            if (!writeAscii("MSCONFIG")) {
                Log.d("BleProvisionUtil", "awaitConfigFlow() send MSCONFIG ok=${false}")
                return BleConfigResult(false)
            }
            Log.d("BleProvisionUtil", "awaitConfigFlow() send MSCONFIG ok=${true}")
            if (shouldCancel?.invoke() == true) return BleConfigResult(false, null, true)

            // 轮询消费 notify 消息，按业务关键字推进状态机。
            var mssid: String? = null
            // The loop ends only through a terminal reply or a cancel. For a device that never
            // answers, the outer timeout in sendBleConfigCmd is what stops it.
            while (true) {
                // Each poll waits at most 80 ms, so shouldCancel is checked at least that often
                // even when no notification arrives.
                val payload = withTimeoutOrNull(80) { responses.receive() }
                if (payload != null) {
                    // Each notification is read as one ASCII line with NUL, CR and LF trimmed from
                    // both ends, so 'ALLOWCONFIG\r\n' matches exactly. Text that matches no branch
                    // is ignored.
                    val text = String(payload, StandardCharsets.US_ASCII).trim('\u0000', '\r', '\n')
                    Log.d("BleProvisionUtil", "Line: $text")
                    when {
                        text == "ALLOWCONFIG" -> {
                            onProgress?.invoke(BleConfigProgress.AllowConfig)
                            // The config payload is sent only after ALLOWCONFIG. A failed packet
                            // write ends the flow as a failure.
                            val ok = writeInPackets(configBytes)
                            Log.d("BleProvisionUtil", "awaitConfigFlow() write config chunks ok=$ok")
                            if (!ok) return BleConfigResult(false)
                        }
                        text == "CONFIG_SUCCESS" -> {
                            onProgress?.invoke(BleConfigProgress.Reconnect)
                            // CONFIG_SUCCESS is acknowledged but is not terminal: the loop keeps
                            // waiting for an ms or LINKFAIL line. The result of the ack write is
                            // not checked.
                            writeAscii("CONFIG_ACK")
                        }
                        text == "CONFIG_FAIL" -> {
                            onProgress?.invoke(BleConfigProgress.ConfigFail)
                            writeAscii("CONFIG_ACK")
                            return BleConfigResult(false)
                        }
                        text == "LINKFAIL" -> {
                            onProgress?.invoke(BleConfigProgress.LinkFail)
                            return BleConfigResult(false)
                        }
                        // The match is case-sensitive. The second space-separated token is
                        // returned: 'ms abc' gives abc, 'ms' alone gives null, and 'ms  abc' with
                        // two spaces gives an empty string.
                        text.startsWith("ms") -> {
                            onProgress?.invoke(BleConfigProgress.LinkSuccess)
                            mssid = text.split(" ").getOrNull(1)
                            return BleConfigResult(true, mssid)
                        }
                    }
                }
                // Cancel is checked after every poll, whether or not a payload arrived.
                if (shouldCancel?.invoke() == true) return BleConfigResult(false, null, true)
            }
        }

        /**
         * 消息通道流程：写命令并等待回包校验。
         *
         * @param commandBytes 已计算校验和后的命令数组。
         * @return 完整消息结果（成功/失败/原始回包）。
         */
        suspend fun awaitMessageFlow(commandBytes: ByteArray, shouldCancel: (() -> Boolean)?): BleMessageResult {
            // 使用通道异步承接 notify，避免在回调线程直接阻塞逻辑。
            val responses = Channel<ByteArray>(Channel.UNLIMITED)
            // As in the config flow, the listener is installed just before the write, so only
            // replies to this command reach the channel.
            notifyListener = { responses.trySend(it) }

            if (!writeBytes(commandBytes)) {
                Log.d("BleProvisionUtil", "awaitMessageFlow() send command ok=${false}")
                return BleMessageResult(false)
            }
            Log.d("BleProvisionUtil", "awaitMessageFlow() send command ok=${true}")

            // Only the first notification after the write is taken as the reply. Cancel is checked
            // before each 80 ms poll; otherwise the loop ends only through the outer timeout.
            val response = run {
                var value: ByteArray?
                while (true) {
                    if (shouldCancel?.invoke() == true) return BleMessageResult(false, null, true)
                    value = withTimeoutOrNull(80) { responses.receive() }
                    if (value != null) break
                }
                value
            } ?: return BleMessageResult(false)

            // 按“命令头是否回显”判定该次消息是否有效。
            val ok = response.size >= 4 &&
                response[0] == 0x55.toByte() &&
                response[1] == 0x02.toByte() &&
                response[2] == commandBytes[2] &&
                response[3] == commandBytes[3]

            // The check above needs at least four reply bytes: 0x55, then 0x02, then bytes 2 and 3
            // equal to the command's bytes 2 and 3. It reads commandBytes[2] and [3], so commands
            // are expected to hold at least four bytes.
            if (ok) Log.d("BleProvisionUtil", "awaitMessageFlow() response matched")
            else Log.e("BleProvisionUtil", "awaitMessageFlow() response mismatch=${BleProvisionCrypto.bytesToHex(response)}")
            // On a match, the whole reply is returned as hex; a mismatch returns no data.
            return if (ok) BleMessageResult(true, BleProvisionCrypto.bytesToHex(response)) else BleMessageResult(false)
        }

        /** 开启特征 notify/indicate。 */
        private suspend fun enableNotify(): Boolean {
            // Relies on discoverAndPrepare having set gatt and notifyCharacteristic before calling
            // this.
            val gatt = gatt ?: return false
            val characteristic = notifyCharacteristic ?: return false
            // This only enables local delivery of change callbacks; the CCCD write below is what
            // asks the device to start sending.
            if (!gatt.setCharacteristicNotification(characteristic, true)) {
                Log.e("BleProvisionUtil", "enableNotify() setCharacteristicNotification false")
                return false
            }

            // 标准 CCCD，负责开启远端 notify。
            val descriptor = characteristic.getDescriptor(UUID.fromString(CCCD_UUID)) ?: run {
                Log.e("BleProvisionUtil", "enableNotify() cccd descriptor missing char=${characteristic.uuid}")
                return false
            }
            val payload = if (notifyUseIndicate) {
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            } else {
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            }
            // The result of the descriptor write decides whether preparation succeeds.
            return writeDescriptor(descriptor, payload).also {
                Log.d("BleProvisionUtil", "enableNotify() write cccd ok=$it mode=${if (notifyUseIndicate) "indicate" else "notify"}")
            }
        }

        /** 描述符写入（用于 cccd）。 */
        private suspend fun writeDescriptor(descriptor: BluetoothGattDescriptor, bytes: ByteArray): Boolean {
            // There is no timeout of its own: the wait ends on onDescriptorWrite, on a dropped
            // link through onConnectionStateChange, or when the caller is cancelled.
            val gatt = gatt ?: return false
            return suspendCancellableCoroutine<Boolean> { cont ->
                descriptorCont = cont
                // API 33 and above return a status code, while older APIs return a boolean. The
                // boolean is mapped here to GATT_SUCCESS or -1 so one check covers both.
                val status = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gatt.writeDescriptor(descriptor, bytes)
                } else {
                    @Suppress("DEPRECATION")
                    descriptor.value = bytes
                    @Suppress("DEPRECATION")
                    if (gatt.writeDescriptor(descriptor)) android.bluetooth.BluetoothGatt.GATT_SUCCESS else -1
                }
                // A write that did not start gets no callback, so the slot is cleared and the wait
                // resolves at once.
                if (status != android.bluetooth.BluetoothGatt.GATT_SUCCESS) {
                    Log.e("BleProvisionUtil", "writeDescriptor() start failed")
                    descriptorCont = null
                    cont.resume(false)
                } else {
                    cont.invokeOnCancellation { descriptorCont = null }
                }
            }.also { descriptorCont = null }
        }

        /** ASCII 文本写入封装。 */
        private suspend fun writeAscii(text: String): Boolean {
            // The fixed protocol words go out as their ASCII bytes through the same write path as
            // binary data.
            return writeBytes(text.toByteArray(StandardCharsets.US_ASCII))
        }

        /**
         * 配网包分片发送。
         *
         * <p>每包前置三字节头部，按 17 字节载荷分包，每包发送前等待 30ms。</p>
         */
        private suspend fun writeInPackets(bytes: ByteArray): Boolean {
            // An empty payload is rejected rather than sent as zero packets.
            if (bytes.isEmpty()) return false
            val payloadSize = MAX_WRITE_PACKET_SIZE - PACKET_HEADER_SIZE
            // For example, with a payload size of 17, 40 bytes give chunkCount 3, sent as 17, 17
            // and 6 bytes.
            val chunkCount = kotlin.math.ceil(bytes.size.toDouble() / payloadSize.toDouble()).toInt()
            Log.d("BleProvisionUtil", "writeInPackets() total=${bytes.size} chunkPayload=$payloadSize chunks=$chunkCount")
            var offset = 0
            while (offset < bytes.size) {
                // The delay runs before every packet, including the first.
                delay(WRITE_PACKET_DELAY_MS)
                val end = minOf(offset + payloadSize, bytes.size)
                val chunk = bytes.copyOfRange(offset, end)
                // The index is one-based. offset grows by payloadSize on every chunk but the last,
                // so this division is exact.
                val index = (offset / payloadSize) + 1
                val packet = ByteArray(PACKET_HEADER_SIZE + chunk.size)
                // 分包头：当前序号、总包数、当前载荷长度，均为一字节。
                packet[0] = index.toByte()
                // toByte keeps the low eight bits, so counts above 127 go out as negative bytes
                // and counts above 255 wrap.
                packet[1] = chunkCount.toByte()
                packet[2] = chunk.size.toByte()
                System.arraycopy(chunk, 0, packet, PACKET_HEADER_SIZE, chunk.size)
                val ok = writeBytes(packet)
                Log.d("BleProvisionUtil", "writeInPackets() chunk=$index/$chunkCount size=${chunk.size} ok=$ok")
                // A failed write stops the sequence; packets already sent are not taken back.
                if (!ok) return false
                offset = end
            }
            return true
        }

        /** 特征写入（WRITE_TYPE_DEFAULT；仅支持 writeNoResponse 的特征用 WRITE_TYPE_NO_RESPONSE）。 */
        private suspend fun writeBytes(bytes: ByteArray): Boolean {
            val gatt = gatt ?: return false
            val characteristic = writeCharacteristic ?: return false
            // The write type follows the characteristic choice: with-response whenever
            // PROPERTY_WRITE is present.
            val writeType = if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            } else {
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            }
            return suspendCancellableCoroutine<Boolean> { cont ->
                writeCont = cont
                // As in writeDescriptor, the API 33 status and the older boolean are mapped to one
                // status check.
                val status = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gatt.writeCharacteristic(characteristic, bytes, writeType)
                } else {
                    @Suppress("DEPRECATION")
                    characteristic.value = bytes
                    @Suppress("DEPRECATION")
                    characteristic.writeType = writeType
                    @Suppress("DEPRECATION")
                    if (gatt.writeCharacteristic(characteristic)) android.bluetooth.BluetoothGatt.GATT_SUCCESS else -1
                }
                // A write that never started gets no onCharacteristicWrite callback, so the wait
                // resolves false here.
                if (status != android.bluetooth.BluetoothGatt.GATT_SUCCESS) {
                    Log.e("BleProvisionUtil", "writeBytes() start failed len=${bytes.size}")
                    writeCont = null
                    cont.resume(false)
                } else {
                    cont.invokeOnCancellation { writeCont = null }
                }
            }.also { writeCont = null }
        }

        /**
         * 释放连接与状态，并等待 2s 后返回。
         */
        suspend fun close() {
            Log.d("BleProvisionUtil", "close() disconnect deviceId=$deviceId")
            // This also works when gatt is null, as after a failed connect. The listener is
            // cleared first so notifications arriving during teardown are dropped.
            notifyListener = null
            gatt?.disconnect()
            gatt?.close()
            // With gatt set to null, any later write or discovery on this session returns false.
            gatt = null
            // Every close suspends for POST_CLOSE_DELAY_MS, including the close after each failed
            // connect attempt.
            delay(POST_CLOSE_DELAY_MS)
            Log.d("BleProvisionUtil", "close() completed deviceId=$deviceId")
        }

        /** 避免重复 resume 抛异常。 */
        private fun safeResume(cont: kotlinx.coroutines.CancellableContinuation<Boolean>, value: Boolean) {
            // isActive is false after a resume, a timeout or a cancellation, so late or repeated
            // callbacks are ignored instead of throwing.
            if (cont.isActive) cont.resume(value)
        }
    }

}
