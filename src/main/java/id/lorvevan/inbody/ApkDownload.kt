/*
 * Downloads one tablet release through the view model's updater and returns the resulting file.
 */
package id.lorvevan.inbody

import id.lorvevan.inbody.data.api.TabletRelease
import java.io.File

internal class ApkDownload(
    private val viewModel: ClinicViewModel,
    private val release: TabletRelease,
) {
    suspend fun run(): File = this.viewModel.updater.download(this.release)
}
