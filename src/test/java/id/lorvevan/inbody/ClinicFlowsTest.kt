/*
 * Exercises each ViewModel flow end to end against MockWebServer. The store is wiped and a fresh
 * ViewModel built per test, so no session or pending scan leaks between tests. Tests act through
 * public methods, the api or the store, then poll the state with waitFor while idling the main
 * looper, since results arrive through coroutines and the session collection. signIn waits until
 * the state mirrors what it saved, so the next request picks up the mock URL and credentials.
 * Requests are read back with takeRequest in the order they were made.
 */
package id.lorvevan.inbody

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import id.lorvevan.inbody.data.api.LorvevanApi
import id.lorvevan.inbody.data.api.RecaptchaBridge
import id.lorvevan.inbody.data.local.dataStore
import id.lorvevan.inbody.data.model.BodyScan
import id.lorvevan.inbody.stubs.RecaptchaWidgetStub
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The ViewModel's flows against MockWebServer, as the app joins them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecaptchaWidgetStub::class])
class ClinicFlowsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    private lateinit var vm: ClinicViewModel

    @Before fun setUp() {
        // Cleared before the ViewModel is built, so its first session emission is empty.
        runBlocking { app.dataStore.edit { it.clear() } }
        server.start()
        vm = ClinicViewModel(app)
    }

    @After fun tearDown() = server.shutdown()

    /**
     * Returns the first non-null value, polling every 20 ms for up to 10 seconds. The timeout
     * message prints the state to show where the flow stopped.
     */
    private fun <T : Any> waitFor(what: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out; state=${vm.state.value}" }
            Thread.sleep(20)
        }
    }

    private fun signIn(token: String = "tok", secret: String = "") = runBlocking {
        // The spaces around the URL test the store's trimming; the next test also expects the
        // trailing slash to be gone.
        vm.store.saveSettings(" ${server.url("/")} ", secret)
        // An empty token means signed out, which the webhook-only and no-route cases need.
        if (token.isEmpty()) vm.store.clearAuth() else vm.store.saveAuth(token, "staff", "admin")
        waitFor { vm.state.value.session.takeIf { it.adminToken == token && it.webhookSecret == secret } }
    }

    private fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)
    private fun scan(at: String, kg: Double) = BodyScan(testedAt = at, weightKg = kg, pbf = 20.0, smmKg = 30.0)

    @Test fun settingsReachStateAndTheNextCall() {
        signIn()
        assertEquals(server.url("/").toString().trimEnd('/'), vm.state.value.session.apiBaseUrl)
        server.enqueue(json("""{"ok":true,"patient":{"name":"Sari","phone":"+6281234567890","heightCm":158}}"""))
        vm.lookupPatient("0812-3456-7890")
        waitFor { vm.state.value.patient }
        val req = server.takeRequest()
        assertEquals("/admin/body-scans/lookup", req.path)
        // The admin token travels in this header.
        assertEquals("tok", req.getHeader("X-Admin-Secret"))
        // The ViewModel sends the query as typed, dashes included.
        assertEquals("""{"phone":"0812-3456-7890"}""", req.body.readUtf8())
    }

    @Test fun patientLookupFoundAndNotFound() {
        signIn()
        server.enqueue(json("""{"ok":true,"patient":{"patientId":"p1","name":"Sari","phone":"+6281234567890","heightCm":158.0}}"""))
        vm.lookupPatient("81234567890")
        val found = waitFor { vm.state.value.takeIf { !it.lookingUp && it.patient != null } }
        assertEquals("Sari", found.patientName)
        // 158.0 is shown as "158" by the whole-number format.
        assertEquals("158", found.heightCm)
        assertFalse(found.isNewPatient)

        // A 404 with an error body surfaces its error text and marks the phone as a new patient.
        server.enqueue(json("""{"ok":false,"error":"Patient not found"}""", 404))
        vm.lookupPatient("81299999999")
        val missing = waitFor { vm.state.value.takeIf { !it.lookingUp && it.patientError != null } }
        assertEquals("Patient not found", missing.patientError)
        assertTrue(missing.isNewPatient)
        assertNull(missing.patient)
        // A captured scan for the new patient keeps the typed phone, and no "New Patient" name.
        runBlocking { RememberScanJob(vm, scan("2026-12-01T09:00:00+07:00", 60.0)).run() }
        val pending = waitFor { vm.state.value.pendingScans.singleOrNull() }
        // The failed lookup leaves the "158" typed height from the first lookup in place, so
        // stampHeight puts 158.0 on the scan.
        assertEquals("81299999999", pending.phone)
        assertEquals("", pending.patientName)
        assertEquals(158.0, pending.scan.heightCm!!, 0.0)
    }

    @Test fun nameSearchHitsAndError() {
        signIn()
        server.enqueue(json("""{"ok":true,"patients":[{"name":"Sari Dewi","phoneLocal":"081234567890"}]}"""))
        vm.searchName("sari")
        assertEquals("Sari Dewi", waitFor { vm.state.value.nameHits.firstOrNull() }.name)
        server.enqueue(json("""{"error":"Search failed"}""", 500))
        vm.searchName("x")
        // The 500 body's error text becomes patientError, and the busy flag is cleared.
        assertEquals("Search failed", waitFor { vm.state.value.takeIf { !it.nameSearching }?.patientError })
    }

    @Test fun staffSignInCalls() {
        // Signed out, so the calls below are the ones made before any token exists.
        signIn(token = "")
        val api = vm.api
        server.enqueue(json("""{"siteKey":"site-1"}"""))
        // Calls on api run on the test thread and return parsed replies directly.
        assertEquals("site-1", api.recaptchaSiteKey())
        // RecaptchaWidgetStub answers execute; only the text after the first colon is compared.
        assertEquals("site-1|admin_unlock", runBlocking { RecaptchaBridge(app).execute("site-1") }.substringAfter(":"))
        server.enqueue(json("""{"ok":false,"retryAfterSec":45}""", 429))
        val otp = api.startAdminOtp("81234567890", "wa", "t")
        assertFalse(otp.ok)
        // A 429 comes back as a result with ok false and the wait in seconds, not as a thrown
        // error.
        assertEquals(45, otp.retryAfterSec)
        server.enqueue(json("""{"ok":true,"token":"otp-tok","username":"ani","staffRole":"admin"}"""))
        assertEquals("otp-tok", api.verifyAdminOtp("81234567890", "123456", "t").token)
        server.enqueue(json("""{"ok":false,"error":"Wrong password"}"""))
        assertEquals("Wrong password", api.login("ani", "x").error)

        // Consumes the four requests above so that the next takeRequest returns the refresh call.
        repeat(4) { server.takeRequest() }

        signIn(token = "tok")
        server.enqueue(json("""{"ok":true}"""))
        vm.refreshSession()
        assertEquals("tok", server.takeRequest().getHeader("X-Admin-Secret"))
        waitFor { vm.state.value.takeIf { server.requestCount == 5 } }
        // After an ok reply the token is kept.
        assertEquals("tok", vm.state.value.session.adminToken)
        server.enqueue(json("""{"error":"Session expired"}""", 401))
        vm.refreshSession()
        // A 401 refusal clears both the token and the role.
        waitFor { vm.state.value.session.takeIf { it.adminToken.isEmpty() && it.staffRole.isEmpty() } }
    }

    @Test fun pendingScansFollowTheStore() {
        val store = vm.store
        runBlocking { store.rememberScan(scan("2026-12-01T09:00:00+07:00", 60.0)) }
        // No list stored yet: pending comes from the recent scans, and is seeded into the store once.
        val seeded = waitFor { vm.state.value.pendingScans.singleOrNull() }
        // The seeded entry uses the reading's own time as capturedAt.
        assertEquals("2026-12-01T09:00:00+07:00", seeded.capturedAt)
        runBlocking {
            // This reading is one minute and 0.1 kg away from the seeded one, yet it updates that
            // entry. The second call adds a new entry with no phone.
            store.rememberPending(scan("2026-12-01T09:01:00+07:00", 60.1), "81234567890", "Sari")
            store.rememberPending(scan("2026-12-02T09:00:00+07:00", 70.0), "", "Budi")
        }
        val merged = waitFor { vm.state.value.pendingScans.takeIf { it.size == 2 && it.any { p -> p.patientName == "Sari" } } }
        val sari = merged.single { it.patientName == "Sari" }
        // The matched entry keeps its id, so the list still holds only two entries.
        assertEquals(seeded.id, sari.id)
        // The 22-character phone is kept as its first 18 characters.
        runBlocking { store.updatePendingPhone(sari.id, "0812345678901234567890") }
        waitFor { vm.state.value.pendingScans.firstOrNull { it.phone == "081234567890123456" } }
        runBlocking {
            store.discardPending(listOf(sari.id))
            store.removePending(listOf(merged.single { it.patientName == "Budi" }.id))
            store.rememberPending(scan("2026-12-01T09:00:00+07:00", 60.0), "81234567890", "Sari")
            store.rememberPending(scan("2026-12-02T09:00:00+07:00", 70.0), "", "Budi")
        }
        // The discarded reading stays out; the removed one comes back.
        assertEquals(listOf("Budi"), waitFor { vm.state.value.pendingScans.map { it.patientName }.takeIf { it == listOf("Budi") } })
    }

    @Test fun sendResultsByCsvWebhookOrNeither() {
        signIn()
        // A UTC time, which the CSV writes in UTC+7.
        val s = scan("2026-12-01T02:00:00Z", 60.0)
        runBlocking { vm.store.rememberPending(s, "81234567890", "Sari") }
        waitFor { vm.state.value.pendingScans.singleOrNull() }
        server.enqueue(json("""{"ok":true,"inserted":1,"updated":0,"name":"Sari"}"""))
        vm.syncScans("81234567890", listOf(s))
        // The test waits for all three effects of a successful sync: uploadDone, a history entry
        // and an empty pending list.
        val done = waitFor { vm.state.value.takeIf { it.uploadDone && it.pastSyncs.isNotEmpty() && it.pendingScans.isEmpty() } }
        // The message is built from the inserted and updated counts.
        assertEquals("Synced 1 new / 0 updated", done.sync?.message)
        assertEquals("Sari", done.pastSyncs.single().patientName)
        val csv = server.takeRequest().body.readUtf8()
        // The CSV travels inside a JSON string, so the row follows an escaped newline and ends
        // before a quote and brace. Fat is 60 × 20 % = 12 kg, and BMR 370 + 21.6 × (60 − 12) =
        // 1406.8 rounds to 1407.
        assertTrue(csv, csv.endsWith("""\n20261201090000,H30,60,,30,,12,,20,1407,,,,"}"""))

        // No token but a webhook secret sends the sync to the webhook instead.
        signIn(token = "", secret = "hook")
        server.enqueue(json("""{"ok":true,"imported":1,"records":1,"imports":[{"phone":"81234567890","inserted":1,"name":"Sari"}]}"""))
        vm.syncScans("81234567890", listOf(s))
        // The message counts imported rows out of records.
        waitFor { vm.state.value.sync?.message?.takeIf { it == "Webhook imported 1 of 1" } }
        val hook = server.takeRequest()
        assertEquals("/webhooks/inbody", hook.path)
        // The secret goes in this header in place of the admin token.
        assertEquals("hook", hook.getHeader("X-Lorvevan-Inbody-Secret"))

        signIn(token = "", secret = "")
        vm.syncScans("81234567890", listOf(s))
        // With neither a token nor a secret the sync fails with this message.
        assertEquals("Sign in with a Lorvevan admin account to save results", waitFor { vm.state.value.syncError })
    }

    @Test fun selfUpdateFindsChecksAndInstalls() {
        val apk = "apk-bytes".toByteArray()
        // Hex SHA-256 of the bytes served below.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        // Points the update check at the mock server; finally clears it for later tests.
        System.setProperty("lorvevan.manifestUrl", server.url("/latest.json").toString())
        try {
            // This manifest's checksum doesn't match the served bytes, so the download ends in the
            // corrupted-file error and install never runs.
            server.enqueue(json("""{"versionCode":9,"apkUrl":"${server.url("/a.apk")}","sha256":"${"0".repeat(64)}"}"""))
            vm.checkUpdate()
            waitFor { vm.state.value.update }
            server.enqueue(MockResponse().setBody(Buffer().write(apk)))
            vm.downloadUpdate()
            assertEquals("Update file is corrupted. Try again.", waitFor { vm.state.value.updateError })

            server.enqueue(json("""{"versionCode":9,"apkUrl":"${server.url("/a.apk")}","sha256":"$sha"}"""))
            vm.checkUpdate()
            waitFor { vm.state.value.update?.sha256?.takeIf { it == sha } }
            server.enqueue(MockResponse().setBody(Buffer().write(apk)))
            vm.downloadUpdate()
            // The intent opens a FileProvider content URI whose file name carries versionCode 9.
            val intent = waitFor { shadowOf(app).nextStartedActivity }
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("content://id.lorvevan.inbody.fileprovider/updates/clinic-inbody-9.apk", intent.data.toString())
            assertEquals("application/vnd.android.package-archive", intent.type)

            // Version 8 is not newer than the build, so the update found earlier is cleared.
            server.enqueue(json("""{"versionCode":8,"apkUrl":"${server.url("/a.apk")}"}"""))
            vm.checkUpdate()
            waitFor { true.takeIf { vm.state.value.update == null } }
        } finally {
            System.clearProperty("lorvevan.manifestUrl")
        }
    }
}
