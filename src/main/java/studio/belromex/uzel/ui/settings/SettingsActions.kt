package studio.belromex.uzel.ui.settings

import studio.belromex.uzel.model.Protocol
import studio.belromex.uzel.model.ThemeMode

/** Callbacks for the settings screen. */
class SettingsActions(
    val onAutoConnect: (Boolean) -> Unit,
    val onSplitEnabled: (Boolean) -> Unit,
    val onToggleApp: (String) -> Unit,
    val onProtocol: (Protocol) -> Unit,
    val onTheme: (ThemeMode) -> Unit,
    val onSignOut: () -> Unit,
    val onExposure: () -> Unit,
)
