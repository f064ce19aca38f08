/*
 * Holds one patient record decoded with kotlinx.serialization; every scalar defaults to null, so
 * absent keys decode without error.
 */
package id.lorvevan.inbody.data.model

import kotlinx.serialization.Serializable

/**
 * Both scan lists default to empty rather than null, so callers can iterate them directly.
 */
@Serializable
data class LookupPatient(
    val patientId: String? = null,
    val name: String? = null,
    val phone: String? = null,
    val phoneLocal: String? = null,
    val gender: String? = null,
    val userId: String? = null,
    val scanCount: Int? = null,
    val lastScanAt: String? = null,
    val heightCm: Double? = null,
    val recentScans: List<LookupRecentScan> = emptyList(),
    val scans: List<LookupBodyScan> = emptyList()
)
