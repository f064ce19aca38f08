/*
 * Fetches one patient, or null, for the held query through the view model's API.
 */
package id.lorvevan.inbody

import id.lorvevan.inbody.data.model.Patient

internal class BodyPatientLookup(
    private val viewModel: ClinicViewModel,
    private val q: String,
) {
    suspend fun run(): Patient? = this.viewModel.api.lookupPatient(this.q)
}
