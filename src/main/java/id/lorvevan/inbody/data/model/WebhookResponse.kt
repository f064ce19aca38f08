package id.lorvevan.inbody.data.model

import kotlinx.serialization.Serializable

/**
 * Server response for the webhook.
 * Top-level keys: { ok:boolean, imported:int, records:int, error?:string, imports?:[...] }
 * The `imports` summary array defaults to empty if absent.
 */
@Serializable
data class WebhookResponse(
    val ok: Boolean = false,
    val imported: Int? = null,
    val records: Int? = null,
    val error: String? = null,
    val imports: List<WebhookImport> = emptyList(),
)
