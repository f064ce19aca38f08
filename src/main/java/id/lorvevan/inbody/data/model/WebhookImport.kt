/*
 * Describes one entry of WebhookResponse's imports list, and each field is null when the JSON
 * omits it.
 */
package id.lorvevan.inbody.data.model

import kotlinx.serialization.Serializable

@Serializable
data class WebhookImport(
    val phone: String? = null,
    val inserted: Int? = null,
    val updated: Int? = null,
    val name: String? = null,
)
