/*
 * Saves a BLE device's address and name in the view model's store as the last device.
 */
package id.lorvevan.inbody

import id.lorvevan.inbody.data.ble.BleDevice

internal class SaveLastDeviceJob(
    private val viewModel: ClinicViewModel,
    private val device: BleDevice,
) {
    suspend fun run() {
        this.viewModel.store.saveLastDevice(this.device.address, this.device.name)
    }
}
