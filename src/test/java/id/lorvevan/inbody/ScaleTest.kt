/*
 * Runs the scale flow through the ViewModel's own InBodyBleManager, against H30ScaleStub devices
 * registered on Robolectric's shadowed Bluetooth adapter. Each test wipes the store and enables
 * the adapter before building the ViewModel. It then starts a BLE action and advances the looper
 * until state.ble reaches the expected phase. The first test goes from discovery through
 * connection and dial preparation to a download into the pending and recent scans. The others
 * cover a stored record and a scale that returns nothing.
 */
package id.lorvevan.inbody

import android.app.Application
import android.bluetooth.BluetoothManager
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import id.lorvevan.inbody.data.ble.BlePhase
import id.lorvevan.inbody.data.local.dataStore
import id.lorvevan.inbody.data.model.BodyScan
import id.lorvevan.inbody.stubs.H30ScaleStub
import java.time.Duration
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The H30 stand-in through the ViewModel's InBodyBleManager. */
@RunWith(RobolectricTestRunner::class)
class ScaleTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val reading = BodyScan(testedAt = "2025-03-04T09:15:30+07:00", weightKg = 68.4, pbf = 24.1, smmKg = 29.3)
    private lateinit var vm: ClinicViewModel

    @Before fun setUp() {
        runBlocking { app.dataStore.edit { it.clear() } }
        // Enabled before the ViewModel and its manager are built.
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        vm = ClinicViewModel(app)
    }

    /** Lets the scans' store writes finish: a write left waiting on this looper would block the next test's store. */
    @After fun drain() = repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

    /** Runs the main looper in 50 ms steps (DataStore gets real time) until [done]. */
    private fun until(done: () -> Boolean) {
        repeat(600) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        // One final check after 600 steps, so a timeout fails right here.
        assertTrue(done())
    }

    private val ble get() = vm.state.value.ble

    @Test fun scanPrepareAndDownloadLandInPendingScans() {
        // A scale with another name is registered too; only the expected name shows up in the
        // device list.
        H30ScaleStub(app, "AA:BB:CC:DD:EE:01", "MI SCALE2", reading)
        val scale = H30ScaleStub(app, "AA:BB:CC:DD:EE:02", "InBody H30", reading)
        // Writes the typed phone, name and height straight into the state.
        vm._state.update { it.copy(query = "0812 3456 7890", patientName = "Sari", heightCm = "172") }
        vm.ble.startScan()
        until { ble.devices.isNotEmpty() }
        val h30 = ble.devices.single()
        assertEquals("InBody H30" to "AA:BB:CC:DD:EE:02", h30.name to h30.address)

        vm.chooseDevice(h30)
        // Connecting and saving the last device run separately, so both are awaited.
        until { ble.services.isNotEmpty() && vm.state.value.session.lastDeviceAddress == h30.address }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Prepares a guest profile; the stub records the height written to the dial.
        vm.ble.prepareGuest(h30.address, 172.0, male = false, age = 35)
        until { ble.phase == BlePhase.Prepared }
        assertEquals("Height 172 cm is on the dial. Patient can step on now." to 172.0, ble.message to scale.heightCm)

        vm.ble.downloadResult(h30.address)
        // Waits for the phase and for both scan lists to fill.
        until { ble.phase == BlePhase.Ready && vm.state.value.pendingScans.any { it.phone.isNotEmpty() } && vm.state.value.recentLocalScans.isNotEmpty() }
        assertEquals("Last result: 68.4 kg · PBF 24.1 · SMM 29.3", ble.message)
        val pending = vm.state.value.pendingScans.single()
        // The typed phone is stored in national form, with no spaces or leading zero.
        assertEquals(listOf("81234567890", "Sari"), listOf(pending.phone, pending.patientName))
        for (s in listOf(pending.scan, vm.state.value.recentLocalScans.single())) {
            // Height 172 comes from the typed field through stampHeight; the other values are the
            // scale's.
            assertEquals(listOf(reading.testedAt, 68.4, 24.1, 29.3, 172.0), listOf(s.testedAt, s.weightKg, s.pbf, s.smmKg, s.heightCm))
        }

        // The scale drops the link on standby; the next Sync Data connects again and gets the new reading.
        scale.standby()
        scale.reading = BodyScan(testedAt = "2025-03-04T09:40:00+07:00", weightKg = 70.1, pbf = 22.0, smmKg = 31.0)
        vm.ble.downloadResult(h30.address)
        // && binds before ||, so the wait also stops on Failed, and the assertion below shows
        // which way it ended.
        until { ble.phase == BlePhase.Ready && ble.message.startsWith("Last result: 70.1 kg") || ble.phase == BlePhase.Failed }
        assertEquals("Last result: 70.1 kg · PBF 22.0 · SMM 31.0", ble.message)
    }

    @Test fun storedRecordIsFetchedWhenTheDialShowsNothing() {
        H30ScaleStub(app, "AA:BB:CC:DD:EE:03", "InBodyDial", reading, showing = false)
        vm.ble.downloadResult("AA:BB:CC:DD:EE:03")
        until { ble.phase == BlePhase.Ready || ble.phase == BlePhase.Failed }
        assertEquals("Last result: 68.4 kg · PBF 24.1 · SMM 29.3", ble.message)
        // The fallback is checked through the log: it must hold a UT[0] entry that mentions GUEST.
        assertTrue(ble.log.any { it.startsWith("UT[0] ") && it.contains("GUEST") })
    }

    @Test fun silentScaleEndsInFailure() {
        H30ScaleStub(app, "AA:BB:CC:DD:EE:04", "InBody H30", null)
        vm.ble.downloadResult("AA:BB:CC:DD:EE:04")
        until { ble.phase == BlePhase.Failed }
        // With no reading the download ends Failed with this advice.
        assertEquals("No result came back. Close the official InBody app, wake the scale, then try again.", ble.message)
    }
}
