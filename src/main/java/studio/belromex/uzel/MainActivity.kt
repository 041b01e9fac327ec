/*
 * Hosts the Compose UI and connects it to AppViewModel state. The activity collects the view
 * model's state, resolves the theme from it, and launches the system VPN consent screen whenever
 * the state carries a consent intent. The consent result goes back to the view model. A connect
 * request sent as an intent extra is handled both at creation and when the running activity
 * receives a new intent.
 */
package studio.belromex.uzel

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import studio.belromex.uzel.model.ConnectionState
import studio.belromex.uzel.model.ThemeMode
import studio.belromex.uzel.ui.UzelApp
import studio.belromex.uzel.ui.theme.UzelTheme

class MainActivity : ComponentActivity() {
    private val vm: AppViewModel by viewModels()

    /**
     * The launcher is registered as a field initializer, before the activity starts, as the result
     * API requires; any result other than RESULT_OK, such as a cancel, reports false.
     */
    internal val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        vm.onVpnPermission(result.resultCode == RESULT_OK)
    }

    /** Если активити уже существует, запрос на подключение прилетает в onNewIntent, а не в onCreate. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleConnectRequest(intent)
    }

    private fun handleConnectRequest(intent: Intent?) {
        if (intent?.getBooleanExtra(EXTRA_CONNECT, false) != true) return
        // After the extra is removed, a later read of this same Intent object no longer sees the
        // request.
        intent.removeExtra(EXTRA_CONNECT)
        // Toggles only from Off, so a connect request never turns off a session that is already
        // running.
        if (vm.state.value.connection == ConnectionState.Off) vm.toggleConnection()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        handleConnectRequest(intent)
        setContent {
            val state by vm.state.collectAsStateWithLifecycle()
            // Keyed on vpnIntent, so consent is launched again only when that value changes; null
            // launches nothing.
            LaunchedEffect(state.vpnIntent) {
                // Системный запрос согласия на VPN показывает только Activity.
                state.vpnIntent?.let { vpnPermission.launch(it) }
            }
            val dark = when (state.theme) {
                ThemeMode.Dark -> true
                ThemeMode.Light -> false
                ThemeMode.System -> isSystemInDarkTheme()
            }
            UzelTheme(darkTheme = dark) { UzelApp(vm, state) }
        }
    }

    companion object {
        const val EXTRA_CONNECT = "studio.belromex.uzel.CONNECT"
    }
}
