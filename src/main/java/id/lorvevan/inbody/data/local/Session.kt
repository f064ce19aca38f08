/*
 * Holds the app's locally kept state as one immutable value: API settings, credentials, staff
 * identity, the last paired device, and the scan and sync lists.
 */
package id.lorvevan.inbody.data.local

import id.lorvevan.inbody.data.model.BodyScan
import id.lorvevan.inbody.data.model.PastSync
import id.lorvevan.inbody.data.model.PendingScan

/**
 * Every field has a default, so Session() is valid on its own, and since all fields are val,
 * changes are made through copy().
 */
data class Session(
    val apiBaseUrl: String = "https://api.bodyscan.example",
    val adminToken: String = "",
    val webhookSecret: String = "",
    val username: String = "",
    val staffRole: String = "",
    val lastDeviceAddress: String = "",
    val lastDeviceName: String = "",
    val recentScans: List<BodyScan> = emptyList(),
    val pendingScans: List<PendingScan> = emptyList(),
    val pastSyncs: List<PastSync> = emptyList(),
)
