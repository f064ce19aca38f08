/*
 * Starts the app under Robolectric against the clinic backend stand-in, signed in with a staff
 * account of its data, and prints what the screen shows. Not a test (Surefire's default includes
 * skip the name); run it with
 *   mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package id.lorvevan.inbody.stubs

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import id.lorvevan.inbody.ClinicViewModel
import id.lorvevan.inbody.MainActivity
import id.lorvevan.inbody.data.api.LorvevanApi
import id.lorvevan.inbody.data.local.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val stub = ClinicBackendStub(port = 0)
        val url = stub.start()
        try {
            System.setProperty("lorvevan.manifestUrl", "$url/release/latest.json")
            val store = SessionStore(ApplicationProvider.getApplicationContext<Context>())
            val staff = stub.data.staff.first()
            runBlocking {
                store.saveSettings(url, stub.data.webhookSecret)
                val auth = LorvevanApi({ url }, { "" }, { stub.data.webhookSecret }).login(staff.username, staff.password)
                println("Signed in: $auth")
                store.saveAuth(auth.token.orEmpty(), auth.username.orEmpty(), auth.staffRole.orEmpty())
            }
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                var vm: ClinicViewModel? = null
                scenario.onActivity { vm = ViewModelProvider(it)[ClinicViewModel::class.java] }
                rule.waitUntil(10_000) { vm!!.state.value.session.adminToken.isNotEmpty() }
                rule.waitForIdle()
                val session = vm!!.state.value.session
                println("App session: ${session.apiBaseUrl} as ${session.username} (${session.staffRole})")
                println(rule.onRoot().printToString())
            }
        } finally {
            stub.stop()
        }
    }
}
