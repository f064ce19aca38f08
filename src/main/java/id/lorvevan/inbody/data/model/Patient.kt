/*
 * Groups a patient's identity, contact details and scan history in one value.
 */
package id.lorvevan.inbody.data.model

/**
 * Every field has a default, so Patient() builds an empty record with no id.
 */
data class Patient(
    val patientId: String? = null,
    val name: String = "",
    val phone: String = "",
    val phoneLocal: String = "",
    val gender: String? = null,
    val userId: String? = null,
    val scanCount: Int = 0,
    val lastScanAt: String? = null,
    val heightCm: Double? = null,
    val recentScans: List<RecentScan> = emptyList(),
    val bodyScans: List<BodyScan> = emptyList()
)
