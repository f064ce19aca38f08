/*
 * Asks the view model's updater for the latest tablet release, which may be null.
 */
package id.lorvevan.inbody

import id.lorvevan.inbody.data.api.TabletRelease

internal class LatestReleaseLookup(
    private val viewModel: ClinicViewModel,
) {
    suspend fun run(): TabletRelease? = this.viewModel.updater.latest()
}
