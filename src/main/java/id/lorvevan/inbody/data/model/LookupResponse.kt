/*
 * Serializable lookup reply carrying a success flag, patient or error.
 */
package id.lorvevan.inbody.data.model

import kotlinx.serialization.Serializable

/**
 * Defaults let missing fields decode as false or null.
 */
@Serializable
data class LookupResponse(
    val ok: Boolean = false,
    val patient: LookupPatient? = null,
    val error: String? = null,
)
