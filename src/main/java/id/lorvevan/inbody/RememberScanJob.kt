/*
 * Stores a scan locally both as a recent scan and as a pending upload, tagging it with a phone and
 * name read from one snapshot of view model state.
 */
package id.lorvevan.inbody

import id.lorvevan.inbody.data.ClinicPhone
import id.lorvevan.inbody.data.model.BodyScan

internal class RememberScanJob(
    private val viewModel: ClinicViewModel,
    private val scan: BodyScan,
) {
    suspend fun run() {
        val s = viewModel._state.value
        val stampedScan = viewModel.stampHeight(this.scan, s)
        val linked = s.patient
        // Blank phone falls back to the local phone, a blank local phone to the query
        val resolvedPhone = linked?.phone
            ?.let { if (it.isBlank()) linked.phoneLocal else it }
            ?.let { if (it.isBlank()) s.query else it }
            ?: s.query
        val phone = ClinicPhone.national(resolvedPhone)
        // The typed name wins over the linked patient's name; "New Patient" in any letter case is
        // stored as an empty name.
        val name = (s.patientName.ifBlank { linked?.name ?: "" }).let {
            if (it.equals("New Patient", ignoreCase = true)) "" else it
        }
        // Both records get the height-stamped copy, not the raw scan.
        viewModel.store.rememberScan(stampedScan)
        viewModel.store.rememberPending(stampedScan, phone, name)
    }
}
