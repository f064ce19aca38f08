package id.lorvevan.inbody.data.model

import kotlinx.serialization.Serializable

// Ringkasan scan terakhir.
@Serializable
data class LookupRecentScan(
    val testedAt: String? = null,
    val weightKg: Double? = null,
    val inbodyScore: Double? = null,
    val heightCm: Double? = null,
)
