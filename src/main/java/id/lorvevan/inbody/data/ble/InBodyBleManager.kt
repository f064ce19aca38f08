/*
 * Runs a BLE client for an InBody H30 scale. It scans for advertisers whose names pass isH30,
 * connects, subscribes to the UART and measurement characteristics, and then runs the pending job:
 * ping, send guest height, or download the last result. GATT operations are serialized through a
 * queue of lambdas that run on the main-thread handler, and each completion callback calls
 * finishOp to start the next one. Each Dial request goes through writeDial, which records the
 * expected reply code and arms historyTimeout. handleDialFrame then walks a fallback chain (HR,
 * HW, user list, per-user transfers) until acceptStored succeeds or finishHistory reports failure.
 * Every state change goes through emit, which stores the new BleStatus and posts it to the
 * observer.
 */
package id.lorvevan.inbody.data.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.os.postDelayed
import id.lorvevan.inbody.data.model.BodyScan
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * InBody H30 (Digital Scale / InBody Dial) — GATT client + Dial app protocol.
 *
 * After the connection handshake we request the last stored result (`HR`)
 * and merge the records that come back.
 */
class InBodyBleManager(private val context: Context) {

    /**
     * Fetched from the system service on every access, so it is null when the device has no
     * Bluetooth adapter.
     */
    private val adapter: BluetoothAdapter?
        get() {
            val m = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            return m.adapter
        }
    /**
     * Queued GATT operations, timeouts, delayed requests and listener calls all run on the main
     * looper through this handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the live connection. closeGatt sets it to null, and so does the disconnect callback
     * when the dropped object is this same one.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Standard Client Characteristic Configuration Descriptor; writing it switches notifications
     * or indications on for a characteristic.
     */
    private val cccd = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    private var listener: ((BleStatus) -> Unit)? = null
    private var captured: ((BodyScan) -> Unit)? = null

    private var status = BleStatus()
    /**
     * Keyed by device address, so repeated advertisements from one scale overwrite a single entry
     * instead of adding duplicates.
     */
    private val found = linkedMapOf<String, BleDevice>()

    /**
     * Each lambda starts one GATT operation and returns true when no completion callback will
     * follow, so the queue advances at once. It returns false when it must wait for a callback
     * that calls finishOp.
     */
    private val ops = ConcurrentLinkedQueue<() -> Boolean>()
    /**
     * True while a queued operation is waiting for its completion callback; nextOp starts nothing
     * while it is set.
     */
    private var busy = false
    /**
     * Collects UART bytes as text so that a JSON object split across packets can be found once its
     * closing brace arrives.
     */
    private val uartBuf = StringBuilder()
    /** Buffers Dial frames that arrive split over several packets. */
    private val frameBuf = ArrayList<Byte>()
    /**
     * Users from the UL reply that still have stored results to try; requestNextUser takes them
     * from the front.
     */
    private val historyUsers = ArrayDeque<DialProtocol.StoredUser>()
    private var ulUsers: List<DialProtocol.StoredUser> = emptyList()
    private var currentUser: DialProtocol.StoredUser? = null
    /**
     * These flags and hrTries steer the fallback chain: HR is sent at most three times and HW once
     * per download.
     */
    private var triedLastResult = false
    private var triedWeight = false
    private var triedUnsynced = false
    private var hrTries = 0
    private var job = DialJob.None
    /**
     * Guest values sent with the HI command; these defaults apply only until prepareGuest
     * overwrites them.
     */
    private var pendingHeightCm = 170.0
    private var pendingMale = false
    private var pendingAge = 30
    /**
     * Set as soon as queueSubscriptions runs. It lets prepareGuest and downloadResult reuse the
     * link and makes a repeated service discovery do nothing.
     */
    private var subscribed = false
    /**
     * Stops startHistoryDownload from running twice for one request.
     */
    private var historyStarted = false
    /**
     * Every non-demo scan parsed in this download from HR, HW and UT frames; bestScan chooses
     * among them.
     */
    private val historyScans = mutableListOf<BodyScan>()
    /**
     * Accumulates accepted results across acceptStored calls. Only connect clears it, so results
     * merge for the whole connection.
     */
    private var merged: BodyScan? = null
    /**
     * Merge of standard measurement notifications and Dial measure frames. resetHistory(keepCache
     * = true) keeps it.
     */
    private var cachedBcs: BodyScan? = null
    /**
     * The UART write characteristic found during subscription. Null means no Dial command can be
     * sent.
     */
    private var nusRx: BluetoothGattCharacteristic? = null
    /**
     * Command code of the reply being waited for. Frames with any other code are dropped, except
     * HR and HW.
     */
    private var awaitingCmd: String? = null
    private var sentStatus = false
    /**
     * Once a result is accepted, every retry path returns early.
     */
    private var accepted = false
    /**
     * packetIndex and expectedCount hold the DR/UT state for the current user: the stored count
     * and the index of the packet requested.
     */
    private var packetIndex = 0
    private var expectedCount = 0

    /** Runs when the awaited Dial reply does not arrive in time. */
    private val historyTimeout = Runnable {
        // writeDial arms this runnable, after 3 s for SR and 12 s for any other command. A missing
        // SR reply falls through to the user list, which arms a fresh timeout. A missing HI reply
        // still moves to Prepared. Any other missing reply during a download ends it with a
        // failure.
        if (awaitingCmd == "SR" && status.phase == BlePhase.Downloading) {
            // Try the user list if SR did not return.
            log("SR skipped — requesting user list")
            writeDial(DialProtocol.userList(), "UL")
        } else if (awaitingCmd == "HI") {
            // No HI reply arrived; treat the height as sent.
            awaitingCmd = null
            emit(status.copy(phase = BlePhase.Prepared,
                message = "Height ${pendingHeightCm.toInt()} cm sent. Patient can step on now."))
        } else if (status.phase == BlePhase.Downloading) {
            finishHistory("No result came back. Close the official InBody app, wake the scale, then try again.")
        }
    }

    fun observe(block: (BleStatus) -> Unit) {
        // Only one observer is kept; a new call replaces the previous one.
        listener = block
        // The current status is delivered at once on the caller's thread. Later updates arrive
        // through emit, posted to the main thread.
        block(status)
    }

    /** Registers the callback that receives every captured scan. */
    fun onCaptured(block: (BodyScan) -> Unit) {
        // Only one callback is kept. persistLocal calls it on the main thread with an enriched
        // scan.
        captured = block
    }

    fun startScan() {
        // Bluetooth that is missing or switched off is reported as Failed, and no scan starts.
        val a = adapter
        if (a == null || !a.isEnabled) {
            emit(status.copy(phase = BlePhase.Failed, message = "Turn on Bluetooth"))
            return
        }
        // Any running scan is stopped first, with its timeout, so only one scan callback is
        // registered.
        stopScan()
        // The scan timeout is posted with scanCallback as its token, so this cancels only that
        // pending timeout.
        handler.removeCallbacksAndMessages(scanCallback)
        found.clear()
        emit(status.copy(phase = BlePhase.Scanning, message = "Looking for the H30… wake the scale if it is off", devices = emptyList()))
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // An exception from the scanner becomes a Failed status instead of being thrown. The 15 s
        // timeout below is still posted.
        runCatching { a.bluetoothLeScanner.startScan(null, settings, scanCallback) }
            .onFailure { emit(status.copy(phase = BlePhase.Failed, message = it.message ?: "Scan failed")) }
        // After 15 s, and only if the phase is still Scanning, the scan stops. It ends Idle with
        // the device list when any H30 was found, and Failed otherwise. If a connect has already
        // changed the phase, nothing happens.
        handler.postDelayed(15000, scanCallback) {
            if (status.phase == BlePhase.Scanning) {
                stopScan()
                val msg = if (found.isEmpty()) "No H30 found. Ensure the InBody Digital Scale is nearby."
                else "H30 found — tap it to connect"
                emit(status.copy(
                    phase = if (found.isEmpty()) BlePhase.Failed else BlePhase.Idle,
                    message = msg,
                    devices = found.values.toList()
                ))
            }
        }
    }

    fun stopScan() {
        // Exceptions are swallowed, and a null adapter or scanner makes this a no-op.
        runCatching { adapter?.bluetoothLeScanner?.stopScan(scanCallback) }
    }

    /** Connects only to confirm the H30 is reachable. */
    fun ping(address: String) {
        // The job is set before connecting because onServicesDiscovered checks it. A ping reports
        // Ready without subscribing to anything.
        job = DialJob.Ping
        connect(address)
    }

    /** Scale flow: link → guest height (HI) → await stable weight. */
    fun prepareGuest(address: String, heightCm: Double, male: Boolean, age: Int) {
        job = DialJob.Prepare
        pendingHeightCm = heightCm
        pendingMale = male
        pendingAge = age
        // The link is reused only when it is subscribed and the address matches, ignoring case.
        // Otherwise connect resets everything, and startPendingJob runs startPrepare after
        // subscription.
        if (gatt != null && subscribed && status.connectedAddress.equals(address, ignoreCase = true)) {
            startPrepare()
        } else {
            connect(address)
        }
    }

    /** Sync Data pulls the dial's most recent stored InBody result. */
    fun downloadResult(address: String) {
        job = DialJob.Download
        // A subscribed link to the same address is reused. Resetting historyStarted lets a repeated
        // Sync Data start again.
        if (gatt != null && subscribed && status.connectedAddress.equals(address, ignoreCase = true)) {
            historyStarted = false
            startHistoryDownload()
        } else {
            connect(address)
        }
    }

    /** Establish a GATT connection to the given address. */
    fun connect(address: String) {
        val a = adapter
        // An address the adapter cannot resolve, or a missing adapter, ends with Failed before the
        // old link is touched.
        val dev = a?.getRemoteDevice(address) ?: run {
            emit(status.copy(phase = BlePhase.Failed, message = "Unknown device $address")); return
        }
        stopScan()
        // The old link, queue, buffers and flags are cleared before the new connection, so frames
        // and queued operations from a previous session are not carried over. The job is not
        // reset, so callers set it first.
        closeGatt()
        resetHistory()
        merged = null
        uartBuf.clear(); frameBuf.clear(); nusRx = null; ops.clear(); busy = false; subscribed = false; historyStarted = false
        emit(status.copy(phase = BlePhase.Connecting, message = "Connecting…", connectedName = dev.name, connectedAddress = address, scans = emptyList(), services = emptyList()))
        // autoConnect is false, so this is a direct connection attempt over the LE transport.
        gatt = dev.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    fun disconnect() {
        // Per-download state is reset, but merged and the status scan list stay until the next
        // connect.
        stopScan()
        resetHistory()
        closeGatt()
        emit(status.copy(phase = BlePhase.Idle, message = "Disconnected", connectedName = null, connectedAddress = null))
    }

    private fun closeGatt() {
        // gatt is set to null here, so the disconnect callback's identity check no longer matches
        // this object.
        gatt?.disconnect(); gatt?.close(); gatt = null
    }

    private fun queueSubscriptions(g: BluetoothGatt) {
        // Set before any operation is queued, so a second service discovery does not subscribe
        // again.
        subscribed = true
        // Subscribe to the notifying characteristics first, then read the measurement values.
        val allChars = g.services.flatMap { it.characteristics }
        // Searched across every service. When the characteristic is absent, nusRx stays null and
        // both jobs report Failed.
        nusRx = allChars.firstOrNull { it.uuid.toString().equals(NUS_RX, true) }

        fun subscribeChar(ch: BluetoothGattCharacteristic) {
            enqueue {
                g.setCharacteristicNotification(ch, true)
                // With no CCCD, notification is enabled only on the local side and the op returns
                // true, so the queue moves on without a descriptor write.
                val d = ch.getDescriptor(cccd) ?: return@enqueue true
                // Indication is chosen whenever the characteristic supports it; notification
                // otherwise.
                val value = if (ch.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0)
                    BluetoothGattDescriptor.ENABLE_INDICATION_VALUE else BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                // On API 33 and above, the overload that returns a status code is used. Older
                // versions set the descriptor value and call the deprecated write.
                val written = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) g.writeDescriptor(d, value) == BluetoothStatusCodes.SUCCESS
                else { @Suppress("DEPRECATION") run { d.value = value }; @Suppress("DEPRECATION") g.writeDescriptor(d) }
                // A started write returns false, so the queue waits for onDescriptorWrite. A
                // refused write returns true and moves on at once.
                !written
            }
        }
        fun readChar(ch: BluetoothGattCharacteristic) {
            // A started read waits for onCharacteristicRead, which passes the value to onPacket
            // and calls finishOp.
            enqueue { !g.readCharacteristic(ch) }
        }

        // Of the notifying characteristics, only UART TX, body composition measurement and weight
        // measurement are subscribed.
        allChars.filter { notifyable(it) }
            .filter { val u = it.uuid.toString(); u.equals(NUS_TX, true) || u.equals(BCS_MEAS, true) || u.equals(WEIGHT_MEAS, true) }
            .forEach { subscribeChar(it) }
        // Body-composition + weight measurement: read the current value after subscribing.
        allChars.filter { val u = it.uuid.toString(); (u.equals(BCS_MEAS, true) || u.equals(WEIGHT_MEAS, true)) && (it.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0) }
            .forEach { readChar(it) }
        // The queue is strictly sequential, so this last op runs after every subscription and read
        // has completed. It schedules the job 400 ms later and returns true so the queue drains.
        enqueue {
            // Start the pending job shortly after the subscriptions are written.
            handler.postDelayed({
                startPendingJob()
            }, 400)
            true
        }
        // enqueue never starts work, so the queue has to be started here.
        nextOp()
    }

    private fun startPendingJob() {
        when (job) {
            // Ping needs no Dial traffic; onServicesDiscovered already reported it and never
            // subscribes for it.
            DialJob.Ping -> Unit
            DialJob.Prepare -> startPrepare()
            DialJob.Download -> startHistoryDownload()
            DialJob.None -> Unit
        }
    }

    private fun startPrepare() {
        if (nusRx == null) {
            emit(status.copy(phase = BlePhase.Failed, message = "Could not talk to the H30. Close the official InBody app and try again."))
            return
        }
        // Keeping the cache lets a measurement notified before the height was sent still count.
        // accepted is cleared again so later frames can be accepted.
        historyStarted = false
        resetHistory(keepCache = true)
        accepted = false
        emit(status.copy(phase = BlePhase.Downloading, message = "Sending ${pendingHeightCm.toInt()} cm to the H30…"))
        // Both jobs begin with the AK handshake, and the AK handler branches on job to send HI or
        // HR.
        writeDial(DialProtocol.checkConnection(), "AK")
    }

    private fun startHistoryDownload() {
        // The job queued by subscription and a direct downloadResult call cannot both start a
        // download. downloadResult clears this flag when it reuses a link.
        if (historyStarted) return
        if (nusRx == null) {
            emit(status.copy(phase = BlePhase.Failed, message = "Could not talk to the H30. Close the official InBody app and try again."))
            return
        }
        historyStarted = true
        resetHistory(keepCache = true)
        emit(status.copy(phase = BlePhase.Downloading, message = "Asking the H30 for the last result…"))
        writeDial(DialProtocol.checkConnection(), "AK")
    }

    /**
     * Only appends the op; callers must call nextOp or wait for a running op to finish.
     */
    private fun enqueue(op: () -> Boolean) { ops.add(op) }

    /**
     * Synchronized because it runs from GATT callbacks as well as from the main-thread handler.
     */
    @Synchronized private fun finishOp() { busy = false; nextOp() }

    @Synchronized private fun nextOp() {
        // Only one op is in flight at a time; poll takes the head or returns when the queue is
        // empty.
        if (busy) return
        val next = ops.poll() ?: return
        busy = true
        handler.post {
            // An op that throws counts as true, so the queue keeps moving instead of stalling.
            val wrote = runCatching { next() }.getOrDefault(true)
            if (wrote) finishOp()
        }
    }

    // ---- Incoming data ----

    private fun onPacket(uuid: UUID, value: ByteArray) {
        // Empty packets are dropped before anything is logged or buffered.
        if (value.isEmpty()) return
        val tag = uuid.shortUuid()
        log("$tag: ${H30Parser.toHex(value)}")
        Log.i(TAG, "$tag ${H30Parser.toHex(value)}")

        val isNusTx = uuid.toString().equals(NUS_TX, true)
        val isNusRxEcho = uuid.toString().equals(NUS_RX, true)

        if (isNusTx || isNusRxEcho) {
            // Bytes are appended to frameBuf, and pullFrames returns every complete frame plus the
            // leftover bytes. The leftover is put back so a frame split over two packets is
            // completed by the next one.
            frameBuf.addAll(value.toList())
            val (frames, rest) = DialProtocol.pullFrames(frameBuf.toByteArray())
            frameBuf.clear(); frameBuf.addAll(rest.toList())
            frames.forEach { handleDialFrame(it) }
            // Also accept a JSON object arriving over the UART.
            uartBuf.append(String(value, Charsets.UTF_8))
            val text = uartBuf.toString()
            val start = text.indexOf('{')
            val end = text.lastIndexOf('}')
            if (start >= 0 && end > start) {
                val json = text.substring(start, end + 1)
                uartBuf.clear()
                // rawHex covers only the packet that completed the object, not the earlier
                // packets.
                val parsed = H30Fields.fromJsonObject(json, rawHex = H30Parser.toHex(value))
                if (parsed != null) acceptStored(parsed)
            }
            // UART data never reaches the measurement branch below.
            return
        }

        when {
            // Standard body composition and weight measurements are merged into cachedBcs, with
            // GUEST as the default label, but are never accepted here. bestScan, or the disconnect
            // handler, uses the cache later.
            uuid.toString().equals(BCS_MEAS, true) || uuid.toString().equals(WEIGHT_MEAS, true) -> {
                val parsed = H30Parser.parse(uuid.toString(), value) ?: return
                if (isStaleDemo(parsed)) {
                    log("Ignored stale BCS demo ${parsed.weightKg}kg")
                    return
                }
                val mergedScan = H30Parser.merge(
                    cachedBcs,
                    parsed.copy(userLabel = parsed.userLabel ?: "GUEST")
                )
                cachedBcs = H30Fields.enrich(mergedScan)
                log("Cached last BCS PBF=${cachedBcs?.pbf} WT=${cachedBcs?.weightKg}")
            }
        }
    }

    private fun handleDialFrame(frame: DialProtocol.Frame) {
        log("CMD ${frame.cmd} (${frame.data.size}b)")
        if (frame.cmd == "HR" || frame.cmd == "HW") {
            // Example: HR arrives while awaitingCmd is HW, so the frame counts as late. HR and HW
            // are always parsed, even when no request asked for them.
            val lateOldResult = awaitingCmd != null && frame.cmd != awaitingCmd
            handleMeasureFrame(frame)
            // A late frame, or a live weighing after HI, only tries to accept. The pending request
            // and its timeout stay armed unless a result is accepted.
            if (lateOldResult || status.phase == BlePhase.Prepared) {
                log("Handled ${if (lateOldResult) "late" else "live"} ${frame.cmd} while awaiting $awaitingCmd")
                if (acceptIfComplete()) handler.removeCallbacks(historyTimeout)
                return
            }
        } else if (awaitingCmd != null && frame.cmd != awaitingCmd) {
            // Any other unexpected reply is dropped, and the timeout for the awaited reply keeps
            // running.
            log("Ignored late ${frame.cmd} (awaiting $awaitingCmd)")
            return
        }
        // The reply matched. The timeout is cancelled here, and the next writeDial arms a new one.
        handler.removeCallbacks(historyTimeout)

        when (frame.cmd) {
            "AK" -> {
                // sentStatus only records that the handshake succeeded.
                sentStatus = true
                // After the handshake, a prepare job sends the guest height; any other job asks
                // for the last full result.
                if (job == DialJob.Prepare) {
                    emit(status.copy(phase = BlePhase.Downloading, message = "Sending ${pendingHeightCm.toInt()} cm to the H30…"))
                    writeDial(DialProtocol.personalInfo(pendingMale, pendingAge, pendingHeightCm), "HI")
                } else {
                    emit(status.copy(phase = BlePhase.Downloading, message = "H30 linked. Getting body composition…"))
                    requestLastResult()
                }
            }
            "SR" -> {
                emit(status.copy(phase = BlePhase.Downloading, message = "Reading who last used the scale…"))
                writeDial(DialProtocol.userList(), "UL")
            }
            "UL" -> {
                // Only users with a stored count or a last-test time are queued for per-user
                // transfer. ulUsers keeps the full list for labelling.
                ulUsers = DialProtocol.parseUserList(frame.data)
                log("Users: ${ulUsers.joinToString { "${it.label} ${it.lastTestedAt ?: "—"} ×${it.storedCount}" }}")
                historyUsers.clear()
                historyUsers.addAll(ulUsers.filter { it.storedCount > 0 || it.lastTestedAt != null })
                emit(status.copy(phase = BlePhase.Downloading, message = "Getting the last result…"))
                writeDial(DialProtocol.dataKind(allStored = false), "DK")
            }
            "DK" -> {
                // A DK reply first tries to accept. After HW and three HR attempts it moves on to
                // per-user transfers; otherwise it continues the measure fallback.
                if (acceptIfComplete()) return
                if (triedWeight && hrTries >= 3) requestNextUser()
                else afterMeasureFrame()
            }
            "HR" -> afterMeasureFrame()
            "HW" -> afterMeasureFrame()
            "HI" -> {
                // Clearing the awaited command means later HR or HW frames, now in the Prepared
                // phase, go straight to the accept check.
                awaitingCmd = null
                emit(status.copy(phase = BlePhase.Prepared,
                    message = "Height ${pendingHeightCm.toInt()} cm is on the dial. Patient can step on now."))
            }
            "DR" -> {
                // The count is clamped to 0..15. Example: a count of 4 requests the newest packet,
                // index 3. A count of 0 skips to the next user.
                expectedCount = DialProtocol.parseCount(frame.data).coerceIn(0, 15)
                val user = currentUser
                log("DR ${frame.data.size}b count=$expectedCount for ${user?.label}")
                // Without a current user, the session's best scan is accepted or the download
                // fails.
                if (user == null) { finishWithCacheOrFail(); return }
                if (expectedCount == 0) { continueLastUserSearch(); return }
                packetIndex = expectedCount - 1
                // Request the user's last stored packet.
                emit(status.copy(phase = BlePhase.Downloading, message = "Getting ${user.label}’s last result…"))
                writeDial(DialProtocol.measuredTransfer(user.uid, user.nickname, packetIndex), "UT")
            }
            "UT" -> {
                val parsed = DialProtocol.parseStoredScans(frame.data, currentUser?.label)
                historyScans += parsed
                // The newest scan in the packet, by testedAt, is accepted unless it falls in the
                // demo range. Otherwise the search moves on.
                val last = parsed.maxByOrNull { it.testedAt }
                log("UT[$packetIndex] ${frame.data.size}b ${last?.let { "${it.testedAt} ${it.weightKg}kg ${it.userLabel}" } ?: "empty"} (have ${historyScans.size})")
                if (last != null && !isStaleDemo(last)) {
                    acceptStored(labelScan(last))
                    return
                }
                continueLastUserSearch()
            }
            else -> log("Ignored ${frame.cmd}")
        }
    }

    private fun requestNextUser() {
        // When the queue is empty, the download falls back to the best session scan or fails.
        // Counters are reset for each user before DR is sent.
        if (accepted) return
        val u = historyUsers.removeFirstOrNull() ?: run { finishWithCacheOrFail(); return }
        currentUser = u
        packetIndex = 0
        expectedCount = 0
        emit(status.copy(phase = BlePhase.Downloading, message = "Getting ${u.label}’s last result…"))
        writeDial(DialProtocol.measuredCount(u.uid, u.nickname), "DR")
    }

    private fun handleMeasureFrame(frame: DialProtocol.Frame) {
        // HR tries a full record first and falls back to a weight-only parse. HW is parsed only as
        // weight, labelled GUEST.
        val parsed = if (frame.cmd == "HR") {
            triedLastResult = true
            DialProtocol.parseHrRecord(frame.data, userLabel = labelFor(frame.data))
                ?: DialProtocol.parseWeightFrame(frame.data, userLabel = "GUEST")
        } else {
            triedWeight = true
            DialProtocol.parseWeightFrame(frame.data, userLabel = "GUEST")
        }
        log("${frame.cmd} ${frame.data.size}b hex=${H30Parser.toHex(frame.data)} parsed=${parsed?.let { "${it.testedAt} ${it.weightKg}kg PBF=${it.pbf} SMM=${it.smmKg}" }}")
        // Each non-demo scan is added to history and merged into cachedBcs. It is also passed to
        // the captured callback before any acceptance.
        if (parsed != null && !isStaleDemo(parsed)) {
            val scanWithLabel = labelScan(parsed)
            historyScans += scanWithLabel
            cachedBcs = H30Fields.enrich(H30Parser.merge(cachedBcs, scanWithLabel))
            persistLocal(scanWithLabel)
        }
    }

    /** After a measure frame: accept composition; else last weight (HW); then retry HR. */
    private fun afterMeasureFrame() {
        // Steps in order: accept composition, ask HW once, retry HR up to three times, accept
        // weight only, then fetch the user list or try the next user.
        if (accepted) return
        if (acceptIfComplete()) return
        if (!triedWeight) {
            requestCurrentWeight()
            return
        }
        if (hrTries < 3) {
            retryFullResult()
            return
        }
        if (acceptIfComplete(allowWeightOnly = true)) return
        if (ulUsers.isEmpty()) {
            writeDial(DialProtocol.userList(), "UL")
        } else {
            requestNextUser()
        }
    }

    private fun requestLastResult() {
        // The first call raises hrTries to 1, so the first HR goes out after 80 ms.
        retryFullResult()
    }

    private fun retryFullResult() {
        if (accepted) return
        // After three HR requests the chain moves to the weight request.
        if (hrTries >= 3) {
            requestCurrentWeight()
            return
        }
        hrTries++
        emit(status.copy(phase = BlePhase.Downloading, message = "Getting body composition…"))
        // Example: call one waits 80 ms, calls two and three wait 500 ms, and a fourth call goes
        // to requestCurrentWeight. awaitingCmd and the timeout are set only when the delayed write
        // runs.
        val delay = if (hrTries == 1) 80L else 500L
        handler.postDelayed({
            if (accepted) return@postDelayed
            writeDial(DialProtocol.measuringResult(), "HR")
        }, delay)
    }

    private fun requestCurrentWeight() {
        if (acceptIfComplete()) return
        // HW is sent at most once; after that, this either retries HR or moves to the next user.
        if (triedWeight) {
            if (hrTries < 3) retryFullResult() else requestNextUser()
            return
        }
        triedWeight = true
        emit(status.copy(phase = BlePhase.Downloading, message = "Getting the last weight…"))
        writeDial(DialProtocol.weightRequest(), "HW")
    }

    private fun hasComposition(scan: BodyScan?): Boolean =
        scan != null && (scan.pbf != null || scan.smmKg != null || scan.visceralFatLevel != null)

    /** Accepts the best scan when it has body composition, or any weight when [allowWeightOnly] is set. */
    private fun acceptIfComplete(allowWeightOnly: Boolean = false): Boolean {
        // With no usable scan at all, nothing is accepted, even when weight-only results are
        // allowed.
        val full = bestScan() ?: return false
        if (!hasComposition(full) && !allowWeightOnly) return false
        acceptStored(labelScan(full))
        return true
    }

    private fun isStaleDemo(scan: BodyScan): Boolean =
        (scan.weightKg in 74.9..75.1) && (scan.pbf == null || scan.pbf in 24.5..25.5)

    private fun currentSessionScan(): BodyScan? = bestScan()

    private fun bestScan(): BodyScan? {
        // Candidates must weigh 10 to 250 kg and fall outside the demo range. The newest one by
        // testedAt is the current scan.
        val candidates = (historyScans + listOfNotNull(cachedBcs))
            .filter { it.weightKg in 10.0..250.0 && !isStaleDemo(it) }
        val current = candidates.maxByOrNull { it.testedAt } ?: return null
        // Example: current HW 70.2 kg with no PBF, and an earlier HR 70.0 kg with PBF. The gap of
        // 0.2 is within 0.35, so the two are merged. A gap of 0.4 leaves the current scan alone.
        val nearbyComposition = candidates
            .filter { hasComposition(it) && kotlin.math.abs(it.weightKg - current.weightKg) <= 0.35 }
            .maxByOrNull { it.testedAt }
        return nearbyComposition?.let { H30Parser.merge(it, current) } ?: current
    }

    private fun continueLastUserSearch() {
        // Weight-only results are accepted here before trying the remaining users.
        if (accepted) return
        if (acceptIfComplete(allowWeightOnly = true)) return
        if (historyUsers.isNotEmpty()) {
            requestNextUser()
            return
        }
        finishHistory("No result on the H30. Wake the dial, then tap Sync Data while the last reading is still showing.")
    }

    private fun labelFor(hrData: ByteArray): String {
        // The record is parsed once without a label only to read its testedAt for matching.
        val probe = DialProtocol.parseHrRecord(hrData, null) ?: return "GUEST"
        return labelForScan(probe)
    }

    private fun labelForScan(scan: BodyScan): String {
        // A UL user matches only when its last-test time equals the scan's exactly. GUEST is used
        // when there is no UL data or no match.
        return ulUsers.firstOrNull { it.lastTestedAt == scan.testedAt }?.label ?: "GUEST"
    }

    private fun labelScan(scan: BodyScan): BodyScan {
        // A non-blank existing label is kept. A copy is made only when the label actually changes.
        val label = scan.userLabel?.takeIf { it.isNotBlank() } ?: labelForScan(scan)
        return if (scan.userLabel == label) scan else scan.copy(userLabel = label)
    }

    private fun writeDial(payload: ByteArray, expect: String) {
        val g = gatt
        val ch = nusRx
        // With no link or no UART write characteristic, the download ends as Failed and nothing is
        // queued.
        if (g == null || ch == null) {
            finishHistory("Lost the H30 connection. Wake it and try again.")
            return
        }
        // The expected reply and its timeout are set before the write is queued, so a fast reply
        // is already matched.
        awaitingCmd = expect
        handler.removeCallbacks(historyTimeout)
        handler.postDelayed(historyTimeout, if (expect == "SR") 3000L else 12000L)
        enqueue {
            val withResponse = ch.writePayload(g, payload)
            log("TX $expect ${H30Parser.toHex(payload)}")
            // A started write on a characteristic with PROPERTY_WRITE waits for
            // onCharacteristicWrite. A failed write, or a no-response write, returns true and the
            // queue moves on.
            !withResponse || (ch.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) == 0
        }
        if (!busy) nextOp()
    }

    private fun BluetoothGattCharacteristic.writePayload(g: BluetoothGatt, payload: ByteArray): Boolean {
        // Characteristics with PROPERTY_WRITE are written with response; all others use
        // no-response writes. The result tells whether the write was started.
        val withResponse = properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0
        val writeType = if (withResponse) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeCharacteristic(this, payload, writeType) == BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION") run {
                this.writeType = writeType
                this.value = payload
                g.writeCharacteristic(this)
            }
        }
    }

    private fun finishWithCacheOrFail() {
        // The best session scan is accepted as it is, without relabelling; only when none exists
        // does the download fail.
        val cached = currentSessionScan()
        if (cached != null) {
            acceptStored(cached)
            return
        }
        finishHistory("No result on the H30. Wake the dial, then tap Sync Data while the last reading is still showing.")
    }

    private fun finishHistory(error: String) {
        handler.removeCallbacks(historyTimeout)
        awaitingCmd = null
        // The failure carries at most 20 session scans so the user can still see partial results.
        emit(status.copy(phase = BlePhase.Failed, message = error, scans = historyScans.take(20)))
    }

    /**
     * Clears per-download state. keepCache keeps cachedBcs from measurement notifications, and
     * merged is never touched here.
     */
    private fun resetHistory(keepCache: Boolean = false) {
        handler.removeCallbacks(historyTimeout)
        historyUsers.clear()
        ulUsers = emptyList()
        currentUser = null
        triedLastResult = false
        triedWeight = false
        triedUnsynced = false
        hrTries = 0
        accepted = false
        packetIndex = 0
        expectedCount = 0
        historyScans.clear()
        awaitingCmd = null
        sentStatus = false
        if (!keepCache) cachedBcs = null
        frameBuf.clear()
    }

    private fun acceptStored(parsed: BodyScan) {
        handler.removeCallbacks(historyTimeout)
        awaitingCmd = null
        // Each accepted result is merged into merged, so fields from several accepts combine.
        val enriched = H30Fields.enrich(parsed)
        merged = H30Parser.merge(merged, enriched)
        if (merged == null) return
        // A result without weight is ignored, and accepted stays false so the fallback chain can
        // continue.
        if (merged!!.weightKg <= 0.0) {
            log("Ignored stored result with no weight")
            return
        }
        accepted = true
        persistLocal(merged!!)
        log("Last stored ${merged!!.weightKg} kg PBF=${merged!!.pbf} SMM=${merged!!.smmKg} at ${merged!!.testedAt}")
        // The list joins session scans, the merged result and the scans already shown, dedupes
        // them by time and weight, and sorts newest first. The message describes the newest entry,
        // which may not be merged.
        val allScans = (historyScans + merged!! + status.scans)
            .distinctBy { it.testedAt to it.weightKg }
            .sortedByDescending { it.testedAt }
        val target = allScans.first()
        val hasBody = hasComposition(target)
        emit(status.copy(
            phase = BlePhase.Ready,
            message = if (hasBody) {
                "Last result: ${target.weightKg} kg · PBF ${target.pbf ?: "—"} · SMM ${target.smmKg ?: "—"}"
            } else {
                "Last weight ${target.weightKg} kg — body composition was not on the dial. Hold the handles until PBF appears, then tap Sync Data."
            },
            scans = allScans.take(20)
        ))
    }

    private fun persistLocal(scan: BodyScan) {
        val enriched = H30Fields.enrich(scan)
        // Called from handleMeasureFrame for each parsed frame and again from acceptStored for the
        // merged result.
        handler.post { captured?.invoke(enriched) }
    }

    private fun log(line: String) {
        Log.i(TAG, line)
        // Only the last 50 lines are kept in the status, and every line emits a status update.
        status = status.copy(log = (status.log + line).takeLast(50))
        emit(status)
    }

    private fun emit(next: BleStatus) {
        // The status field changes at once. The listener gets this snapshot later on the main
        // thread.
        status = next
        handler.post { listener?.invoke(next) }
    }

    /** Request high priority + MTU 247 immediately after connect. */
    private fun onConnected(g: BluetoothGatt) {
        handler.post {
            g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
            // When the MTU request is accepted, onMtuChanged starts discovery; when it is refused,
            // discovery starts here.
            if (!g.requestMtu(247)) g.discoverServices()
            // Discover again if no services have been found yet.
            handler.postDelayed({
                // A second discovery runs only if the phase is still Discovering with no services
                // after 1.5 s; the subscribed flag stops it from subscribing twice.
                if (status.phase == BlePhase.Discovering && status.services.isEmpty()) g.discoverServices()
            }, 1500)
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // The name comes from the device or else from the scan record. Nameless advertisers
            // and names that fail isH30 are skipped.
            val name = result.device.name ?: result.scanRecord?.deviceName ?: return
            if (!isH30(name)) return
            found[result.device.address] = BleDevice(name, result.device.address, result.rssi)
            // The device list is re-sorted by signal strength, strongest first, on every match.
            emit(status.copy(message = "Found $name", devices = found.values.sortedByDescending { it.rssi }))
        }
        override fun onScanFailed(errorCode: Int) {
            // Any scan failure moves to Failed with the error code.
            emit(status.copy(phase = BlePhase.Failed, message = "Scan error $errorCode"))
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        // The status parameter shadows the field, which is why the field is reached through
        // this@InBodyBleManager.
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                emit(this@InBodyBleManager.status.copy(phase = BlePhase.Discovering, message = "Connected — opening the last result"))
                onConnected(g)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                handler.removeCallbacks(historyTimeout)
                // The dropped link is closed, so the next job connects again.
                g.close(); if (gatt == g) gatt = null
                // The queue is cleared and subscribed is reset, so the next job must connect and
                // subscribe again.
                ops.clear(); busy = false; subscribed = false
                // The newest non-demo session scan is considered only when nothing was accepted
                // yet.
                val best = if (accepted) null else historyScans.filterNot { isStaleDemo(it) }.maxByOrNull { it.testedAt }
                // When the link drops before a result was accepted, the newest history scan is
                // accepted first, then any weighed cached BCS. A failure is reported only if a
                // download was in progress.
                if (best != null) {
                    acceptStored(best)
                } else if (!accepted && cachedBcs != null && (cachedBcs?.weightKg ?: 0.0) > 0.0) {
                    // Fall back to the BCS cached from measurement notifications.
                    finishWithCacheOrFail()
                } else if (this@InBodyBleManager.status.phase == BlePhase.Downloading) {
                    emit(this@InBodyBleManager.status.copy(phase = BlePhase.Failed, message = "The H30 dropped before the result arrived. Wake it and try again."))
                } else {
                    emit(this@InBodyBleManager.status.copy(phase = BlePhase.Idle, message = "H30 on standby to save power. It reconnects on the next measurement."))
                }
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                // Other state changes that report a non-success status are shown as Failed.
                emit(this@InBodyBleManager.status.copy(phase = BlePhase.Failed, message = "GATT status $status"))
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            log("MTU $mtu")
            // Discovery starts whatever status the MTU change reports.
            g.discoverServices()
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                emit(this@InBodyBleManager.status.copy(phase = BlePhase.Failed, message = "Service discovery failed ($status)"))
                return
            }
            val svcs = g.services.map { s ->
                val chars = s.characteristics.joinToString { "${it.uuid.shortUuid()}${it.props()}" }
                "${s.uuid.shortUuid()} [$chars]"
            }
            log("Services: ${svcs.joinToString(" | ")}")

            // A ping reports Ready with the service list, clears the job, and leaves the
            // characteristics unsubscribed.
            if (job == DialJob.Ping) {
                val current = this@InBodyBleManager.status
                emit(current.copy(
                    phase = BlePhase.Ready,
                    message = "H30 connected${current.connectedName?.let { " · $it" } ?: ""}",
                    services = svcs
                ))
                job = DialJob.None
                return
            }
            emit(this@InBodyBleManager.status.copy(phase = BlePhase.Downloading, message = "Connected. Getting the last result…", services = svcs))
            // A second discovery, for example from the 1.5 s retry, does not queue subscriptions
            // twice.
            if (subscribed) {
                log("Services already subscribed — ignoring duplicate discovery")
                return
            }
            queueSubscriptions(g)
        }

        // API 33+ data delivery
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) {
            // Both the notification overloads pass data to onPacket.
            onPacket(ch.uuid, value)
        }

        // Pre-33 data delivery
        @Deprecated("API <33")
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
            ch.value?.let { onPacket(ch.uuid, it) }
        }

        @Deprecated("API <33")
        override fun onCharacteristicRead(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            // On API 33 and above, only the overload with the value array handles reads and calls
            // finishOp.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return
            if (status == BluetoothGatt.GATT_SUCCESS) ch.value?.let { onPacket(ch.uuid, it) }
            else log("Read ${ch.uuid.shortUuid()} failed $status")
            finishOp()
        }

        override fun onCharacteristicRead(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) onPacket(ch.uuid, value)
            else log("Read ${ch.uuid.shortUuid()} failed $status")
            finishOp()
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // The queue advances whatever status the descriptor write returns.
            log("CCCD ${d.characteristic.uuid.shortUuid()} status=$status")
            finishOp()
        }

        // Completes the with-response UART writes queued by writeDial, so the next op can start.
        override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) = finishOp()
    }

    /**
     * Chooses what startPendingJob and the AK reply do after connecting.
     */
    private enum class DialJob { None, Prepare, Download, Ping }

    companion object {
        private const val TAG = "H30Ble"
        /**
         * Nordic UART TX carries notifications from the scale; commands are written to RX.
         */
        private const val NUS_TX = "6e400003-b5a3-f393-e0a9-e50e24dcca9e"
        private const val NUS_RX = "6e400002-b5a3-f393-e0a9-e50e24dcca9e"
        /**
         * Standard Body Composition Measurement (0x2A9C) and Weight Measurement (0x2A9D)
         * characteristics.
         */
        private const val BCS_MEAS = "00002a9c-0000-1000-8000-00805f9b34fb"
        private const val WEIGHT_MEAS = "00002a9d-0000-1000-8000-00805f9b34fb"

        fun isH30(name: String): Boolean {
            // Matching ignores case. Example: a name "InBody H30" becomes "INBODY H30", which
            // contains both H30 and INBODY and passes.
            val u = name.uppercase()
            return u.contains("INBODYH30") || u.contains("INBODYDIAL") || (u.contains("H30") && u.contains("INBODY"))
        }

        private fun notifyable(ch: BluetoothGattCharacteristic): Boolean =
            (ch.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 ||
                (ch.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0

        private fun UUID.shortUuid(): String {
            val s = toString().lowercase()
            // Example: 00002a9c-0000-1000-8000-00805f9b34fb becomes 2a9c. A UUID outside that base
            // keeps its first 8 characters, such as 6e400003.
            return if (s.startsWith("0000") && s.endsWith("-0000-1000-8000-00805f9b34fb")) s.substring(4, 8) else s.take(8)
        }

        private fun BluetoothGattCharacteristic.props(): String {
            val p = properties
            val parts = buildList {
                if (p and BluetoothGattCharacteristic.PROPERTY_READ != 0) add("R")
                if (p and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) add("W")
                if (p and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) add("WN")
                if (p and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) add("N")
                if (p and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) add("I")
            }
            // Example: a readable, notifying characteristic gives "(RN)"; one with none of these
            // flags gives an empty string.
            return if (parts.isEmpty()) "" else "(${parts.joinToString("")})"
        }
    }
}
