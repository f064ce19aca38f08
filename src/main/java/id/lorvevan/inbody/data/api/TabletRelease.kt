/*
 * Release record for kotlinx serialization; absent fields fall back to zero, empty or null.
 */
package id.lorvevan.inbody.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TabletRelease(
    val versionCode: Int = 0,
    val versionName: String = "",
    val apkUrl: String = "",
    val sha256: String? = null,
    val notes: String? = null,
)
