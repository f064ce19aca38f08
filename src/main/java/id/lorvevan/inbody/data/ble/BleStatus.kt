/*
 * Immutable snapshot of Bluetooth state, with phase, message, found devices, connected peer,
 * scans, log and services.
 */
package id.lorvevan.inbody.data.ble

import id.lorvevan.inbody.data.model.BodyScan

/**
 * The defaults describe the idle state, with nothing found or connected.
 */
data class BleStatus(
    val phase: BlePhase = BlePhase.Idle,
    val message: String = "Bluetooth idle",
    val devices: List<BleDevice> = emptyList(),
    val connectedName: String? = null,
    val connectedAddress: String? = null,
    val scans: List<BodyScan> = emptyList(),
    val log: List<String> = emptyList(),
    val services: List<String> = emptyList(),
)
