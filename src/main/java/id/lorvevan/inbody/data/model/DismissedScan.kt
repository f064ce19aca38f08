/*
 * Pairs a testedAt string with a kilogram weight as a kotlinx-serializable value.
 */
package id.lorvevan.inbody.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DismissedScan(
    val testedAt: String,
    val weightKg: Double,
)
