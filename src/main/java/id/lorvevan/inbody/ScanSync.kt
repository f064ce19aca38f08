/*
 * Uploads a batch of scans for one phone number through the view model's API and returns the sync
 * result.
 */
package id.lorvevan.inbody

import id.lorvevan.inbody.data.model.BodyScan
import id.lorvevan.inbody.data.model.SyncResult

internal class ScanSync(
    private val viewModel: ClinicViewModel,
    private val phone: String,
    private val scans: List<BodyScan>,
) {
    suspend fun run(): SyncResult = this.viewModel.api.syncScans(this.phone, this.scans)
}
