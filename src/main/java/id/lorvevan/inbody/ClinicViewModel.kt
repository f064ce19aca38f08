/*
 * Keeps the one ClinicUiState that the screens read, and turns each user action into a coroutine
 * that updates it. Each action marks its part of the state busy and runs its server call through a
 * helper job on the IO dispatcher. It then writes back either the result or the error message, so
 * the busy flag is cleared either way. Settings and sign-in live in SessionStore and reach the
 * state through the collection started in init. LorvevanApi reads the base URL, token and secret
 * from that state on every call.
 */
package id.lorvevan.inbody

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import id.lorvevan.inbody.data.api.ApiException
import id.lorvevan.inbody.data.api.AppUpdater
import id.lorvevan.inbody.data.api.LorvevanApi
import id.lorvevan.inbody.data.ble.BleDevice
import id.lorvevan.inbody.data.ble.InBodyBleManager
import id.lorvevan.inbody.data.local.SessionStore
import id.lorvevan.inbody.data.model.BodyScan
import id.lorvevan.inbody.data.model.PastSync
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the clinic's UI state and starts each flow's job: the session mirror, the lookups, the
 * sync, the self-update and the scale. Network work runs on the IO dispatcher.
 */
class ClinicViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Internal so that code handed this ViewModel, and tests, can write it directly. All writes go
     * through update, which retries on a concurrent change, so parallel coroutines don't drop each
     * other's fields.
     */
    internal val _state = MutableStateFlow(ClinicUiState())
    val state: StateFlow<ClinicUiState> = _state.asStateFlow()

    /**
     * Holds settings, sign-in, pending scans and sync history. The state sees them only through
     * the collection in init.
     */
    internal val store = SessionStore(app)
    /**
     * Takes lambdas instead of values, so each request reads the current URL, token and secret. A
     * new sign-in or a settings save needs no new client.
     */
    internal val api = LorvevanApi(
        baseUrl = { _state.value.session.apiBaseUrl },
        adminToken = { _state.value.session.adminToken },
        webhookSecret = { _state.value.session.webhookSecret },
    )
    internal val updater = AppUpdater(app)
    /**
     * Public so that screens and tests can scan, prepare the dial and download results directly.
     * Its two callbacks are registered once, in init.
     */
    val ble = InBodyBleManager(app)

    init {
        // Runs for the ViewModel's lifetime: every session the store emits goes to
        // PendingSeedCollector. The flows tests expect settings, auth and pending scans to reach
        // the state this way. Until the first emission the state keeps the ClinicUiState defaults.
        viewModelScope.launch { store.session.collect(PendingSeedCollector(this@ClinicViewModel)) }
        // Each status replaces state.ble whole, so devices, phase and message always come from the
        // same report.
        ble.observe { status -> _state.update { it.copy(ble = status) } }
        // Each capture gets its own coroutine because it arrives from the manager's callback. The
        // flows tests show RememberScanJob adding the reading to the pending scans, with the typed
        // phone on it.
        ble.onCaptured { scan -> viewModelScope.launch { RememberScanJob(this@ClinicViewModel, scan).run() } }
    }

    /** The typed height, else the linked patient's, goes on the scan. */
    internal fun stampHeight(scan: BodyScan, state: ClinicUiState): BodyScan {
        // A typed height wins even over the linked patient's. Blank or non-numeric text falls back
        // to the patient, and with neither the scan comes back unchanged. Examples: "172" gives
        // 172.0; an empty field with a patient at 158 gives 158.0.
        val height = state.heightCm.toDoubleOrNull() ?: state.patient?.heightCm ?: return scan
        return scan.copy(heightCm = height)
    }

    fun lookupPatient(query: String) {
        // The query is stored and the old error cleared before the request, so no stale message
        // shows beside the spinner.
        _state.update { it.copy(query = query, lookingUp = true, patientError = null) }
        viewModelScope.launch {
            // Any throw from the lookup, including a server refusal, ends in onFailure.
            // Overlapping lookups are not cancelled, so the last reply to arrive sets the state.
            runCatching { withContext(Dispatchers.IO) { PatientLookup(this@ClinicViewModel, query).run() } }
                .onSuccess { p ->
                    _state.update {
                        // "%.0f" rounds to whole centimetres, so 158.0 becomes "158" and 157.6
                        // becomes "158". A patient without a height leaves the typed one in place.
                        it.copy(
                            lookingUp = false, patient = p, isNewPatient = false, patientName = p?.name.orEmpty(),
                            heightCm = p?.heightCm?.let { h -> "%.0f".format(h) } ?: it.heightCm,
                        )
                    }
                }
                .onFailure { e ->
                    _state.update {
                        // Every failure is treated as an unknown phone. The link is dropped and
                        // the placeholder name is shown, while the typed height stays as it was.
                        it.copy(lookingUp = false, patient = null, isNewPatient = true, patientName = "New Patient", patientError = e.message)
                    }
                }
        }
    }

    fun searchName(query: String) {
        _state.update { it.copy(nameQuery = query, nameSearching = true, patientError = null) }
        viewModelScope.launch {
            // On failure the hits are emptied so that old matches don't sit beside the error.
            // patientError is shared with the phone lookup.
            runCatching { withContext(Dispatchers.IO) { NameHitSearch(this@ClinicViewModel, query).run() } }
                .onSuccess { hits -> _state.update { it.copy(nameSearching = false, nameHits = hits) } }
                .onFailure { e -> _state.update { it.copy(nameSearching = false, nameHits = emptyList(), patientError = e.message) } }
        }
    }

    /** A session that the server refuses is signed out; one that can't be reached is kept. */
    fun refreshSession() {
        viewModelScope.launch {
            // A reply gives its ok flag. A thrown ApiException counts as refused (false). Any
            // other throw, such as a network failure, counts as true, so an offline device stays
            // signed in.
            val ok = runCatching { withContext(Dispatchers.IO) { StaffSessionRefresh(this@ClinicViewModel).run() }.ok }
                .getOrElse { it !is ApiException }
            // Only the stored auth is cleared; the state loses the token when the session
            // collection sees the change.
            if (!ok) store.clearAuth()
        }
    }

    /** Remembers the chosen scale and links to it. */
    fun chooseDevice(device: BleDevice) {
        // The save runs in its own coroutine while connect starts at once, so the two finish in
        // either order.
        viewModelScope.launch { SaveLastDeviceJob(this@ClinicViewModel, device).run() }
        ble.connect(device.address)
    }

    fun syncScans(phone: String, scans: List<BodyScan>) {
        // uploadDone is reset so that a waiting screen doesn't act on the previous sync's result.
        _state.update { it.copy(syncing = true, syncError = null, uploadDone = false) }
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { ScanSync(this@ClinicViewModel, phone, scans).run() } }
                .onSuccess { result ->
                    val now = Instant.now().toString()
                    // All scans from one sync get the same UTC ISO timestamp. A missing patient
                    // name is stored as empty text.
                    scans.forEach { s ->
                        store.rememberSync(
                            PastSync(now, s.testedAt, s.weightKg, s.pbf, s.smmKg, result.name.orEmpty(), phone, result.message),
                        )
                    }
                    // The state flips only after every history call has returned. On failure
                    // nothing is written to history.
                    _state.update { it.copy(syncing = false, sync = result, uploadDone = true) }
                }
                .onFailure { e -> _state.update { it.copy(syncing = false, syncError = e.message) } }
        }
    }

    fun checkUpdate() {
        viewModelScope.launch {
            // Any throw becomes null, so a failed check looks the same as finding no update.
            val release = runCatching { withContext(Dispatchers.IO) { LatestReleaseLookup(this@ClinicViewModel).run() } }.getOrNull()
            // Only a strictly newer versionCode is offered. An equal or older release, or a failed
            // check, clears any update found earlier.
            _state.update { it.copy(update = release?.takeIf { r -> r.versionCode > BuildConfig.VERSION_CODE }) }
        }
    }

    fun downloadUpdate() {
        // Does nothing unless checkUpdate has stored a newer release.
        val release = _state.value.update ?: return
        _state.update { it.copy(updateDownloading = true, updateError = null) }
        viewModelScope.launch {
            // Per the flows test, a checksum mismatch fails here with "Update file is corrupted.
            // Try again.", which lands in updateError.
            runCatching { withContext(Dispatchers.IO) { ApkDownload(this@ClinicViewModel, release).run() } }
                .onSuccess { apk ->
                    _state.update { it.copy(updateDownloading = false) }
                    // Runs on the main thread after the busy flag is cleared. The flows test sees
                    // it start an ACTION_VIEW activity for the package file.
                    updater.install(apk)
                }
                .onFailure { e -> _state.update { it.copy(updateDownloading = false, updateError = e.message) } }
        }
    }

    fun onBodyQuery(query: String) {
        // Only stores the text; nothing is requested until lookupBody.
        _state.update { it.copy(bodyQuery = query) }
    }

    fun lookupBody() {
        // Read once here, so edits made while the request runs don't change it.
        val q = _state.value.bodyQuery
        _state.update { it.copy(bodyLookingUp = true, bodyError = null) }
        viewModelScope.launch {
            // Success always reopens on Dashboard, and a null patient gives an empty scan list
            // instead of keeping the old one.
            runCatching { withContext(Dispatchers.IO) { BodyPatientLookup(this@ClinicViewModel, q).run() } }
                .onSuccess { p -> _state.update { it.copy(bodyLookingUp = false, bodyPatient = p, bodyScans = p?.bodyScans.orEmpty(), bodyTab = BodyTab.Dashboard) } }
                .onFailure { e -> _state.update { it.copy(bodyLookingUp = false, bodyPatient = null, bodyScans = emptyList(), bodyError = e.message) } }
        }
    }

    fun setBodyTab(tab: BodyTab) {
        _state.update { it.copy(bodyTab = tab) }
    }

    /** Leaves body composition for the step it was opened from, with the lookup cleared. */
    fun closeBodyView() {
        _state.update {
            // bodyReturn is the step saved on entry. The tab is reset so the next visit opens on
            // Dashboard.
            it.copy(step = it.bodyReturn, bodyQuery = "", bodyPatient = null, bodyScans = emptyList(), bodyError = null, bodyTab = BodyTab.Dashboard)
        }
    }
}
