package id.lorvevan.inbody.data.model

/**
 * Outcome of a sync: row counters, an optional name and a message for display.
 */
data class SyncResult(
    /** Number of inserted rows. */
    val inserted: Int = 0,
    /** Number of updated rows. */
    val updated: Int = 0,
    /** Number of skipped rows. */
    val skipped: Int = 0,
    /** Optional name, may be absent. */
    val name: String? = null,
    /** Message for display. */
    val message: String = "",
)
