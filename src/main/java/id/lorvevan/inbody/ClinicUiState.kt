/*
 * Holds the whole screen state for a clinic flow as one immutable value, with a default for every
 * field so that a bare constructor call gives the starting state. Fields are grouped by concern:
 * patient lookup, clinic login, BLE scanning, sync, body composition, hardware checks, and
 * connectivity and update dialogs. The step field picks the current screen. inboxReturn and
 * bodyReturn record which step to go back to when leaving the inbox or body composition.
 */
package id.lorvevan.inbody

import id.lorvevan.inbody.data.api.TabletRelease
import id.lorvevan.inbody.data.ble.BleStatus
import id.lorvevan.inbody.data.local.Session
import id.lorvevan.inbody.data.model.BodyScan
import id.lorvevan.inbody.data.model.NameHit
import id.lorvevan.inbody.data.model.PastSync
import id.lorvevan.inbody.data.model.Patient
import id.lorvevan.inbody.data.model.PendingScan
import id.lorvevan.inbody.data.model.RecentScan
import id.lorvevan.inbody.data.model.SyncResult

/**
 * Because this is a data class, a change is made by calling copy with only the changed fields, and
 * equality compares every field. Text inputs such as heightCm and otpCode stay as raw strings
 * rather than numbers. For each nullable error or result field, null means there is nothing to
 * show.
 */
data class ClinicUiState(
    val session: Session = Session(),
    val step: ClinicStep = ClinicStep.Patient,

    // Step 1 — patient lookup
    val query: String = "",
    val patientName: String = "",
    val patient: Patient? = null,
    val patientError: String? = null,
    val lookingUp: Boolean = false,
    val isNewPatient: Boolean = false,
    val heightCm: String = "",
    // Database-name search.
    val nameQuery: String = "",
    val nameHits: List<NameHit> = emptyList(),
    val nameSearching: Boolean = false,

    // Clinic login
    val loginPhone: String = "",
    val otpCode: String = "",
    val loginStep: LoginStep = LoginStep.Phone,
    val otpPhase: OtpPhase = OtpPhase.WaGrace,
    val otpSeconds: Int = 0,
    val otpSending: Boolean = false,
    val loggingIn: Boolean = false,
    val loginError: String? = null,

    // BLE scan
    val ble: BleStatus = BleStatus(),
    val selectedScan: BodyScan? = null,
    val history: List<RecentScan> = emptyList(),

    // Sync
    val recentLocalScans: List<BodyScan> = emptyList(),
    val pendingScans: List<PendingScan> = emptyList(),
    val pastSyncs: List<PastSync> = emptyList(),
    val syncing: Boolean = false,
    val sync: SyncResult? = null,
    val syncError: String? = null,
    val uploadDone: Boolean = false,

    // BLE diagnostic overlay
    val showBleLog: Boolean = false,

    // Step to go back to when leaving the inbox.
    val inboxReturn: ClinicStep = ClinicStep.Patient,

    // Step to go back to when leaving body composition.
    val bodyReturn: ClinicStep = ClinicStep.Patient,

    // Body composition
    val bodyQuery: String = "",
    val bodyLookingUp: Boolean = false,
    val bodyError: String? = null,
    val bodyPatient: Patient? = null,
    val bodyScans: List<BodyScan> = emptyList(),
    val bodyTab: BodyTab = BodyTab.Dashboard,

    // Hardware checks
    val hwTest: Boolean = false,
    val scaleLinked: Boolean = false,
    val scaleWarning: String? = null,        // scale-connection warning

    // Connectivity / dialogs
    val online: Boolean = true,
    val showOfflineDialog: Boolean = false,
    val showScaleDialog: Boolean = false,
    val update: TabletRelease? = null,
    val updateDownloading: Boolean = false,
    val updateError: String? = null,
)
