/*
 * Searches patients by name through the view model's API and returns the list of name hits.
 */
package id.lorvevan.inbody

import id.lorvevan.inbody.data.model.NameHit

internal class NameHitSearch(
    private val viewModel: ClinicViewModel,
    private val q: String,
) {
    suspend fun run(): List<NameHit> = this.viewModel.api.searchPatientsByName(this.q)
}
