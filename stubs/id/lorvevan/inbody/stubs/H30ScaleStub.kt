/*
 * A plain stand-in for the InBody H30 scale, for runs under Robolectric's Bluetooth shadows (this
 * machine has no scale). It advertises under [name], offers the Nordic UART service the app looks
 * for, and answers each Dial frame written to its RX characteristic with a frame on TX, built with
 * DialProtocol's framing from the reading it is handed: HR and HW give the reading on the dial
 * (when [showing]); UL, DR and UT give it as the last stored record of the GUEST user; AK, HI, SR
 * and DK are acknowledged (HI's height is kept in [heightCm]). With no reading it sends nothing.
 * [standby] drops the link as the scale does to save power; it answers again once reconnected.
 */
@file:Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")

package id.lorvevan.inbody.stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import id.lorvevan.inbody.data.ble.DialProtocol
import id.lorvevan.inbody.data.model.BodyScan
import java.time.OffsetDateTime
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class H30ScaleStub(context: Context, address: String, name: String, var reading: BodyScan?, private val showing: Boolean = true) {
    /** The height the app last sent with HI, in cm. */
    var heightCm: Double? = null
    private val main = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private val tx = BluetoothGattCharacteristic(uuid("6e400003"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
        addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val rx = object : BluetoothGattCharacteristic(uuid("6e400002"), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
        override fun setValue(value: ByteArray?): Boolean = super.setValue(value).also { value?.let(::answer) }
    }

    init {
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -50, 0))
        shadowOf(device).setGattConnectionInterceptor { g ->
            gatt = g
            shadowOf(g).addDiscoverableService(BluetoothGattService(uuid("6e400001"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                addCharacteristic(rx); addCharacteristic(tx)
            })
            main.post { shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED) }
        }
    }

    fun standby() {
        val g = gatt ?: return
        gatt = null
        shadowOf(g).gattCallback.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
    }

    private fun answer(written: ByteArray) {
        val scan = reading ?: return
        val g = gatt ?: return
        val date = OffsetDateTime.parse(scan.testedAt).let { t ->
            byteArrayOf((t.year % 100).toByte(), t.monthValue.toByte(), t.dayOfMonth.toByte(), t.hour.toByte(), t.minute.toByte(), t.second.toByte())
        }
        // LCD metrics as DialProtocol reads them: height, weight, PBF, SMM as big-endian tenths.
        val metrics = listOf(scan.heightCm ?: 0.0, scan.weightKg, scan.pbf ?: 0.0, scan.smmKg ?: 0.0).flatMap { tenths(it).toList() }.toByteArray()
        DialProtocol.pullFrames(written).first.forEach { f ->
            val data = when (f.cmd) {
                DialProtocol.HI -> ByteArray(0).also { heightCm = (((f.data[2].toInt() and 0xFF) shl 8) or (f.data[3].toInt() and 0xFF)) / 10.0 }
                DialProtocol.HR -> if (showing) date + metrics else ByteArray(0)
                DialProtocol.HW -> if (showing) tenths(scan.weightKg) else ByteArray(0)
                DialProtocol.UL -> byteArrayOf(1) + "GUEST".toByteArray().copyOf(25) + "GUEST".toByteArray().copyOf(6) + date + byteArrayOf(1, 0)
                DialProtocol.DR -> f.data.copyOf(31) + byteArrayOf(1)
                DialProtocol.UT -> f.data.copyOf(32) + date + metrics.copyOf(16)
                else -> ByteArray(0)
            }
            main.post { shadowOf(g).gattCallback.onCharacteristicChanged(g, tx, DialProtocol.frame(f.cmd, data)) }
        }
    }

    private fun tenths(v: Double): ByteArray = Math.round(v * 10).toInt().let { byteArrayOf((it shr 8).toByte(), it.toByte()) }

    private fun uuid(head: String) = UUID.fromString("$head-b5a3-f393-e0a9-e50e24dcca9e")
}
