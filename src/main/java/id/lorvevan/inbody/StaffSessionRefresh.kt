/*
 * Refreshes the staff session through the view model's API and returns its auth response.
 */
package id.lorvevan.inbody

import id.lorvevan.inbody.data.model.AuthResponse

internal class StaffSessionRefresh(
    private val viewModel: ClinicViewModel,
) {
    suspend fun run(): AuthResponse = this.viewModel.api.refreshSession()
}
