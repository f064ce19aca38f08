/*
 * Serializable holder for a site key, which is null when the field is absent.
 */
package id.lorvevan.inbody.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RecaptchaConfig(val siteKey: String? = null)
