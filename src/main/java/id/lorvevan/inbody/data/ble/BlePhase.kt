/*
 * Named stages for Bluetooth status, from Idle through Ready, plus Failed.
 */
package id.lorvevan.inbody.data.ble

enum class BlePhase {
    Idle,
    Scanning,
    Connecting,
    Discovering,
    Downloading,
    Prepared,
    Ready,
    Failed,
}
