/*
 * Serializable record pairing a scan with its id and capture time, plus phone and patient name
 * that default to empty.
 */
package id.lorvevan.inbody.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PendingScan(
    val id: String,
    val scan: BodyScan,
    val phone: String = "",
    val patientName: String = "",
    val capturedAt: String,
)
