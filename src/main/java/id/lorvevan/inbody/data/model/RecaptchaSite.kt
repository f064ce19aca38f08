package id.lorvevan.inbody.data.model

import kotlinx.serialization.Serializable

/**
 * reCAPTCHA site config: provider, version and site key. Every field is optional.
 */
@Serializable
data class RecaptchaSite(
    val provider: String? = null,
    val version: String? = null,
    val siteKey: String? = null,
)
