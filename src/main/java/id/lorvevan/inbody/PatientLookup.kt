/*
 * Resolves the query to one patient, or null, using the view model's API lookup.
 */
package id.lorvevan.inbody

import id.lorvevan.inbody.data.model.Patient

internal class PatientLookup(
    private val viewModel: ClinicViewModel,
    private val q: String,
) {
    suspend fun run(): Patient? = this.viewModel.api.lookupPatient(this.q)
}
