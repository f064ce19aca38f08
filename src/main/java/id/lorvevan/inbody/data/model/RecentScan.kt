package id.lorvevan.inbody.data.model

/**
 * A recent-scan row. Any field may be missing.
 */
data class RecentScan(
    val testedAt: String? = null,
    val weightKg: Double? = null,
    val inbodyScore: Int? = null,
    val heightCm: Double? = null,
)
