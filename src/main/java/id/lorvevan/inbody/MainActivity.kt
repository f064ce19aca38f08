/*
 * Hosts the whole UI in Compose. The ViewModel is scoped to this activity and kept across
 * configuration changes. Its state is collected and handed to BodyStep, which recomposes on every
 * new state.
 */
package id.lorvevan.inbody

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import id.lorvevan.inbody.ui.screens.BodyStep
import id.lorvevan.inbody.ui.theme.LorveVanTheme

class MainActivity : ComponentActivity() {
    private val vm: ClinicViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val state by vm.state.collectAsState()
            LorveVanTheme { BodyStep(state, vm) }
        }
    }
}
