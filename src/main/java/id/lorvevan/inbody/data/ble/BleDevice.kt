/*
 * Immutable record of a Bluetooth device: its name, address and rssi value.
 */
package id.lorvevan.inbody.data.ble

data class BleDevice(
    val name: String,
    val address: String,
    val rssi: Int,
)
