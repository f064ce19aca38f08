/*
 * Stores the app's session data in one Preferences DataStore and exposes all of it as a single
 * Session flow. Settings, auth and last-device values are kept as plain strings. Recent scans,
 * pending scans, past syncs and dismissal tombstones are each kept as a JSON list under its own
 * key. Every write runs inside dataStore.edit, which decodes the current JSON, changes it and
 * writes it back in one transaction. Pending scans are kept clear of readings that were already
 * synced or dismissed, and lists are capped as they grow: 3 recent, 50 pending, 20 syncs and 60
 * tombstones.
 */
package id.lorvevan.inbody.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import id.lorvevan.inbody.data.ble.H30Parser
import id.lorvevan.inbody.data.model.BodyScan
import id.lorvevan.inbody.data.model.DismissedScan
import id.lorvevan.inbody.data.model.PastSync
import id.lorvevan.inbody.data.model.PendingScan
import java.time.OffsetDateTime
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** The app's one preferences file: settings, auth, device and scans. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "session")

class SessionStore(private val context: Context) {
    private val api = stringPreferencesKey("api_base")
    private val token = stringPreferencesKey("admin_token")
    private val webhook = stringPreferencesKey("webhook_secret")
    private val user = stringPreferencesKey("username")
    private val role = stringPreferencesKey("staff_role")
    private val deviceAddr = stringPreferencesKey("last_device_address")
    private val deviceName = stringPreferencesKey("last_device_name")
    private val recent = stringPreferencesKey("recent_hw_scans")
    private val pending = stringPreferencesKey("pending_scans")
    private val syncs = stringPreferencesKey("past_syncs")
    private val dismissed = stringPreferencesKey("dismissed_scans")

    // ignoreUnknownKeys lets stored lists still decode when a saved object has fields the model
    // classes do not declare; encodeDefaults writes every field, defaults included, into the
    // stored JSON.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // A new Session is built on every preference change. A missing or blank API base falls back to
    // the built-in default, and other missing strings become empty. Pending scans are filtered
    // against past syncs and tombstones on every read, so a reading that was synced or dismissed
    // drops out of pending without the pending list being rewritten.
    val session: Flow<Session> = context.dataStore.data.map { p ->
        Session(
            apiBaseUrl = (p[api]?.ifBlank { null }) ?: "https://api.bodyscan.example",
            adminToken = p[token].orEmpty(),
            webhookSecret = p[webhook].orEmpty(),
            username = p[user].orEmpty(),
            staffRole = p[role].orEmpty(),
            lastDeviceAddress = p[deviceAddr].orEmpty(),
            lastDeviceName = p[deviceName].orEmpty(),
            recentScans = decodeScans(p[recent]),
            pendingScans = decodePending(p[pending], decodeScans(p[recent]), decodeSyncs(p[syncs]), decodeDismissed(p[dismissed])),
            pastSyncs = decodeSyncs(p[syncs]),
        )
    }

    suspend fun saveAuth(tokenValue: String, username: String, staffRole: String) {
        context.dataStore.edit {
            it[token] = tokenValue
            it[user] = username
            it[role] = staffRole
        }
    }

    // Values are normalised before saving: surrounding spaces and all trailing slashes are
    // removed, so " host/api// " is saved as "host/api".
    suspend fun saveSettings(apiBaseUrl: String, webhookSecret: String) {
        context.dataStore.edit {
            it[api] = apiBaseUrl.trim().trimEnd('/')
            it[webhook] = webhookSecret.trim()
        }
    }

    suspend fun saveLastDevice(address: String, name: String) {
        context.dataStore.edit {
            it[deviceAddr] = address
            it[deviceName] = name
        }
    }

    // Only the token, username and role are removed; the API base, webhook secret, device and scan
    // lists stay in place.
    suspend fun clearAuth() {
        context.dataStore.edit {
            it.remove(token)
            it.remove(user)
            it.remove(role)
        }
    }

    suspend fun rememberScan(scan: BodyScan) {
        // Weights outside 10–250 kg are dropped silently, for example a 0.0 kg reading.
        if (scan.weightKg !in 10.0..250.0) return
        context.dataStore.edit {
            // Decoding and re-encoding inside edit keeps this read-modify-write atomic against
            // other edits to the same DataStore.
            val current = mergeRecent(decodeScans(it[recent]), scan)
            it[recent] = json.encodeToString(current)
        }
    }

    suspend fun rememberPending(scan: BodyScan, phone: String = "", patientName: String = "") {
        if (scan.weightKg !in 10.0..250.0) return
        context.dataStore.edit { prefs ->
            if (decodeSyncs(prefs[syncs]).any { scan.sameReading(it.testedAt, it.weightKg) }) return@edit
            if (decodeDismissed(prefs[dismissed]).any { scan.sameReading(it.testedAt, it.weightKg) }) return@edit
            // Because empty recent and sync lists are passed, a missing pending key gives an empty
            // list here rather than one rebuilt from recent scans.
            val current = decodePending(prefs[pending], listOf(), listOf())
            prefs[pending] = json.encodeToString(mergePending(current, scan, phone, patientName))
        }
    }

    suspend fun updatePendingPhone(id: String, phone: String) {
        context.dataStore.edit { prefs ->
            val current = decodePending(prefs[pending], listOf(), listOf())
            // The phone is cut to 18 characters. An unknown id leaves every item unchanged, but
            // the list is still written back.
            prefs[pending] = json.encodeToString(
                current.map { item -> if (item.id == id) item.copy(phone = phone.take(18)) else item },
            )
        }
    }

    // The list is replaced as a whole, and only its first 50 items are kept in the given order,
    // with no filtering or sorting.
    suspend fun replacePending(items: List<PendingScan>) {
        context.dataStore.edit { prefs ->
            prefs[pending] = json.encodeToString(items.take(50))
        }
    }

    suspend fun removePending(ids: Collection<String>) {
        // Unlike discardPending, this leaves no tombstone, so rememberPending can queue the same
        // reading again unless a past sync covers it.
        if (ids.isEmpty()) return
        context.dataStore.edit { prefs ->
            val kept = decodePending(prefs[pending], listOf(), listOf()).filterNot { it.id in ids }
            prefs[pending] = json.encodeToString(kept)
        }
    }

    suspend fun discardPending(ids: Collection<String>? = null) {
        context.dataStore.edit { prefs ->
            val current = decodePending(prefs[pending], listOf(), listOf())
            // A null ids drops every pending item; an empty collection drops none, so the check
            // below exits early.
            val (drop, keep) = current.partition { ids == null || it.id in ids }
            if (drop.isEmpty()) return@edit
            val tombstones = decodeDismissed(prefs[dismissed])
            // New tombstones go in front, so once the list passes 60 the oldest tombstones are the
            // ones dropped.
            val merged = (drop.map { DismissedScan(it.scan.testedAt, it.scan.weightKg) } + tombstones).take(60)
            prefs[dismissed] = json.encodeToString(merged)
            prefs[pending] = json.encodeToString(keep)
        }
    }

    suspend fun rememberSync(entry: PastSync) {
        context.dataStore.edit {
            val current = decodeSyncs(it[syncs])
            // An older entry is replaced only when its testedAt, phone and weight all match
            // exactly. The new entry goes first and at most 20 are kept.
            val merged = (listOf(entry) + current.filterNot { old ->
                old.testedAt == entry.testedAt && old.phone == entry.phone && old.weightKg == entry.weightKg
            }).take(20)
            it[syncs] = json.encodeToString(merged)
        }
    }

    // A null, blank or unparsable value gives an empty list instead of throwing; the sync and
    // tombstone decoders below work the same way.
    private fun decodeScans(raw: String?): List<BodyScan> =
        raw?.takeIf { it.isNotBlank() }?.let { runCatching { json.decodeFromString<List<BodyScan>>(it) }.getOrNull() }.orEmpty()

    // Without a stored pending list, recent scans that were neither synced nor dismissed become pending.
    private fun decodePending(
        raw: String?,
        recentScans: List<BodyScan>,
        syncHistory: List<PastSync>,
        dismissedTests: List<DismissedScan> = listOf(),
    ): List<PendingScan> {
        // A stored list wins over the fallback even when it is an empty JSON array. If it fails to
        // parse, the result is empty.
        if (raw != null && raw.isNotBlank()) {
            return runCatching { json.decodeFromString<List<PendingScan>>(raw) }.getOrNull()
                .orEmpty()
                .filter { pending -> syncHistory.none { pending.scan.sameReading(it.testedAt, it.weightKg) } }
                .filter { pending -> dismissedTests.none { pending.scan.sameReading(it.testedAt, it.weightKg) } }
        }
        return recentScans
            .filter { scan -> syncHistory.none { scan.sameReading(it.testedAt, it.weightKg) } }
            .filter { scan -> dismissedTests.none { scan.sameReading(it.testedAt, it.weightKg) } }
            .map { scan -> PendingScan(id = UUID.randomUUID().toString(), scan = scan, capturedAt = scan.testedAt) }
    }

    private fun decodeSyncs(raw: String?): List<PastSync> =
        raw?.takeIf { it.isNotBlank() }?.let { runCatching { json.decodeFromString<List<PastSync>>(it) }.getOrNull() }.orEmpty()

    private fun decodeDismissed(raw: String?): List<DismissedScan> =
        raw?.takeIf { it.isNotBlank() }?.let { runCatching { json.decodeFromString<List<DismissedScan>>(it) }.getOrNull() }.orEmpty()

    private fun mergePending(scans: List<PendingScan>, incoming: BodyScan, phone: String, patientName: String): List<PendingScan> {
        // On a match, the existing entry keeps its id and capturedAt. Its scan is combined through
        // H30Parser.merge, and a blank phone or patient name keeps the earlier value.
        val index = scans.indexOfFirst { it.scan.sameReading(incoming) }
        val merged = if (index >= 0) {
            val old = scans[index]
            scans.toMutableList().apply {
                set(index, old.copy(
                    scan = H30Parser.merge(old.scan, incoming),
                    phone = phone.ifBlank { old.phone },
                    patientName = patientName.ifBlank { old.patientName },
                ))
            }
        } else {
            // A new reading gets a random UUID and uses its own testedAt as capturedAt.
            listOf(PendingScan(id = UUID.randomUUID().toString(), scan = incoming, phone = phone, patientName = patientName, capturedAt = incoming.testedAt)) + scans
        }
        // Entries are sorted by comparing testedAt as strings, newest first, and the first 50 are
        // kept.
        return merged.sortedByDescending { it.scan.testedAt }.take(50)
    }

    // Same timestamp, or weights within 0.15 kg taken at most two minutes apart.
    private fun BodyScan.sameReading(otherTestedAt: String, otherWeight: Double): Boolean {
        // Equal timestamp strings match at once, even when the weights differ.
        if (testedAt == otherTestedAt) return true
        // An unparsable timestamp counts as epoch 0, so two unparsable timestamps give a delta of
        // 0 and only the weight decides.
        val deltaMs = abs(epoch(testedAt) - epoch(otherTestedAt))
        // Example: 70.00 kg at 10:00:00 and 70.10 kg at 10:01:30 differ by 0.10 kg and 90,000 ms,
        // so they match; 70.20 kg at 10:01:30 would not.
        return abs(weightKg - otherWeight) <= 0.15 && deltaMs <= 120_000L
    }

    private fun mergeRecent(scans: List<BodyScan>, incoming: BodyScan): List<BodyScan> {
        val index = scans.indexOfFirst { it.sameReading(incoming) }
        val merged = if (index >= 0) {
            scans.toMutableList().apply { set(index, H30Parser.merge(get(index), incoming)) }
        } else {
            listOf(incoming) + scans
        }
        // Only the three newest recent scans are kept.
        return merged.sortedByDescending { it.testedAt }.take(3)
    }

    private fun BodyScan.sameReading(other: BodyScan): Boolean =
        sameReading(other.testedAt, other.weightKg)

    // Parses an ISO-8601 timestamp with an offset; any parse failure returns 0 instead of
    // throwing.
    private fun epoch(iso: String): Long = runCatching {
        OffsetDateTime.parse(iso).toInstant().toEpochMilli()
    }.getOrDefault(0L)
}
