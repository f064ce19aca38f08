/*
 * Carries an optional error string, which stays null when decoded input omits it.
 */
package id.lorvevan.inbody.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ErrorBody(val error: String? = null)
