/*
 * Records one past sync: when it was synced, when the test was taken, and the weight measured.
 */
package id.lorvevan.inbody.data.model

import kotlinx.serialization.Serializable

/**
 * Input lacking the fields that have defaults still decodes.
 */
@Serializable
data class PastSync(
    val syncedAt: String,
    val testedAt: String,
    val weightKg: Double,
    val pbf: Double? = null,
    val smmKg: Double? = null,
    val patientName: String = "",
    val phone: String = "",
    val message: String = ""
)
