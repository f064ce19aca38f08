/*
 * Carries the serialized reply to an OTP start request; ok defaults to false and every other field
 * to null.
 */
package id.lorvevan.inbody.data.model

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, decoding accepts replies that omit any of these keys.
 */
@Serializable
data class OtpStartResult(
    val ok: Boolean = false,
    val channel: String? = null,
    val sent: Boolean? = null,
    val graceSec: Int? = null,
    val cooldownSec: Int? = null,
    val retryAfterSec: Int? = null,
    val message: String? = null,
    val error: String? = null,
)
