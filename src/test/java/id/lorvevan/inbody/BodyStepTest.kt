/*
 * Drives the body-composition screen through the real activity while MockWebServer answers the
 * lookups. Each test signs in through the ViewModel's store first, types into the screen's single
 * text field and taps buttons by label. It polls the semantics tree while idling Robolectric's
 * paused main looper, because coroutine and DataStore results only appear after the looper runs.
 * Replies are queued before each tap so that the request it sends receives them in order.
 */
package id.lorvevan.inbody

import android.os.Looper
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The body-composition screen as MainActivity shows it, against MockWebServer. */
@RunWith(RobolectricTestRunner::class)
class BodyStepTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val server = MockWebServer()
    /**
     * Fetched through the activity's provider, so it is the same instance BodyStep shows and not a
     * fresh one.
     */
    private val vm get() = ViewModelProvider(rule.activity)[ClinicViewModel::class.java]

    @Before fun signIn() {
        server.start()
        val url = server.url("/").toString()
        // An empty webhook secret: the token alone makes the staff session.
        runBlocking { vm.store.saveSettings(url, ""); vm.store.saveAuth("tok", "staff", "admin") }
        // The URL is stored without its trailing slash. Waiting for both values makes sure the
        // first lookup goes to the mock server with the token.
        until { vm.state.value.session.apiBaseUrl == url.trimEnd('/') && vm.state.value.session.adminToken == "tok" }
    }

    @After fun stop() = server.shutdown()

    /**
     * waitUntil alone doesn't run posted work, so each poll idles the main looper first. It gives
     * up after 10 seconds.
     */
    private fun until(cond: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    private fun shows(text: String) = until { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = until { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    // The window is small: a node is scrolled into view before it is tapped.
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun lookUp(phone: String, reply: String) {
        // Queued before the tap. The typed text is appended to whatever the field already holds.
        server.enqueue(MockResponse().setBody(reply))
        rule.onNode(hasSetTextAction()).performTextInput(phone)
        tap("Look up")
    }

    @Test fun lookupShowsMemberAndEachTab() {
        rule.onNodeWithText("Body Composition").assertExists()
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("812-345")
        // The field groups the digits as they are typed and drops the dash.
        field.assert(hasText("812 345"))
        // Six digits is too short for a phone, so the button stays disabled.
        rule.onNodeWithText("Look up").assertIsNotEnabled()
        // Three scans, out of order and in three time forms: only parsed times put March last.
        lookUp("67890", """{"ok":true,"patient":{"name":"Sari Dewi","phone":"+6281234567890","gender":"F","heightCm":158,"scans":[
            {"testedAt":"2025-03-01 09:00:00","weightKg":62,"heightCm":158,"pbf":30,"bodyFatKg":18.6,"smmKg":22,"inbodyScore":78,"bmr":1300,"visceralFatLevel":8,"waistHipRatio":0.86,"upperLower":0},
            {"testedAt":"2025-01-10T09:00:00+07:00","weightKg":64,"pbf":32,"smmKg":21.5,"inbodyScore":70,"bmr":1280},
            {"testedAt":"20250205090000","weightKg":63,"pbf":31,"smmKg":21.8,"inbodyScore":74,"bmr":1290}]}}""")
        // The appended digits complete the number into its full grouped form.
        field.assert(hasText("812 3456 7890"))
        shows("Sari Dewi  ·  +62 812 3456 7890")
        val req = server.takeRequest()
        // The request carries the national form, with no leading zero or country code.
        assertEquals("/admin/body-scans/lookup" to """{"phone":"81234567890"}""", req.path to req.body.readUtf8())
        // After sorting by time the scores are 70, 74, 78, so the latest is 78, four above the one
        // before. A slope of 4 per scan shows as +4.00 pts/mo.
        for (t in listOf("Dashboard", "Latest · 1 Mar", "78", "▲ +4 vs last visit", "Over", "Body Composition Score · 3 scans", "+4.00 pts/mo"))
            rule.onNodeWithText(t).assertExists()
        tap("Weight (kg)")
        shows("Weight · 3 scans")
        // The weights 64, 63, 62 fall by 1 per scan.
        rule.onNodeWithText("−1.00 kg/mo").assertExists()

        tap("Detail")
        shows("Muscle-Fat Analysis")
        // BMI comes from the latest scan: 62 kg over 1.58 m squared gives 24.8.
        for (t in listOf("Last check · Sat, 1 Mar, 9am", "Average Weight Weak C-Type", "Obesity Analysis", "Abdominal Obesity Analysis",
            "Balanced", "Body Mass Index", "24.8", "Body Fat %", "Comprehensive Analysis", "1300"))
            rule.onNodeWithText(t).assertExists()
        // No ECW/TBW row appears for these scans.
        rule.onNodeWithText("ECW/TBW").assertDoesNotExist()

        tap("History")
        shows("Last 10 scans")
        // The history span starts at the earliest scan's day, and the middle scan is listed by its
        // score and BMR.
        for (t in listOf("10 Jan ~ Recent · 3 scans", "Basal Metabolic Rate · 3 scans", "Percent Body Fat · 3 scans", "Score 74 · BMR 1290", "Latest Sat, 1 Mar, 9am"))
            rule.onNodeWithText(t).assertExists()
    }

    @Test fun unknownAndScanlessMembersThenBack() {
        lookUp("81299999999", """{"ok":false,"error":"Member not registered"}""")
        shows("Member not registered")
        // An ok:false reply still ends the lookup, so the same valid phone can be tried again. No
        // tabs appear without a member.
        rule.onNodeWithText("Look up").assertIsEnabled()
        rule.onNodeWithText("Dashboard").assertDoesNotExist()

        rule.onNode(hasSetTextAction()).performTextClearance()
        // A phoneLocal with a leading zero is shown in grouped +62 form. A member with no scans
        // gets the empty-state text.
        lookUp("81234567890", """{"ok":true,"patient":{"name":"Budi","phoneLocal":"081234567890"}}""")
        shows("Budi  ·  +62 812 3456 7890")
        gone("Member not registered")
        rule.onNodeWithText("Get to Know Your Body Composition. No InBody scans are on file yet.").assertExists()

        // Back runs closeBodyView, which clears both the member and the query.
        tap("Back")
        gone("Budi  ·  +62 812 3456 7890")
        rule.onNode(hasSetTextAction()).assert(hasText(""))
    }
}
