package id.lorvevan.inbody.data.model

import kotlinx.serialization.Serializable

/**
 * Server response for the CSV import. Missing keys decode as null, so an absent ok means failure.
 */
@Serializable
data class ImportResponse(
    val ok: Boolean = false,
    val inserted: Int? = null,
    val updated: Int? = null,
    val skipped: Int? = null,
    val name: String? = null,
    val error: String? = null,
)
