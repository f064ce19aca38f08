/*
 * Decoded search reply: missing keys give ok false, no patients and a null error.
 */
package id.lorvevan.inbody.data.model

import kotlinx.serialization.Serializable

@Serializable
data class NameSearchResponse(
    val ok: Boolean = false,
    val patients: List<NameHit> = emptyList(),
    val error: String? = null,
)
