/*
 * Decodes an authentication reply with kotlinx.serialization; every field has a default, so absent
 * JSON keys leave ok false and the strings null.
 */
package id.lorvevan.inbody.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val ok: Boolean = false,
    @SerialName("token") val token: String? = null,
    @SerialName("username") val username: String? = null,
    @SerialName("staffRole") val staffRole: String? = null,
    val error: String? = null,
)
