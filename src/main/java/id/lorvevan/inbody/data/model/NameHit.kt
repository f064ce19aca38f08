/*
 * One decoded match record; every field defaults to null, so any JSON key may be absent.
 */
package id.lorvevan.inbody.data.model

import kotlinx.serialization.Serializable

@Serializable
data class NameHit(
    val name: String? = null,
    val phoneLocal: String? = null,
    val phoneE164: String? = null,
    val age: Int? = null,
)
