/*
 * Renders the full-screen exposure view inside an AnimatedContent scope when isExposureOpen is
 * true, and emits nothing otherwise. ExposureScreen reads AppState for display, closes by writing
 * to the caller-owned exposureOpenState, and sends connect and check actions to AppViewModel.
 */
package studio.belromex.uzel.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import studio.belromex.uzel.AppState
import studio.belromex.uzel.AppViewModel
import studio.belromex.uzel.ui.exposure.ExposureScreen
import studio.belromex.uzel.ui.theme.uzel

/** Содержимое AnimatedContent: при открытии показывает ExposureScreen во весь экран. */
@Composable
internal fun AnimatedContentScope.UzelAppExposureContent(
    isExposureOpen: Boolean,
    state: AppState,
    vm: AppViewModel,
    exposureOpenState: MutableState<Boolean>,
) {
    // When false this scope emits no content at all.
    if (isExposureOpen) {
        // Fills the screen with the theme background and pads by the system bar insets, so the
        // exposure content stays out from under the status and navigation bars.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(uzel.background)
                .windowInsetsPadding(WindowInsets.systemBars),
        ) {
            // onConnect calls toggleConnection only while state.connected is false, so pressing it
            // when already connected does not disconnect; onBack changes only the caller's flag,
            // not view model state.
            ExposureScreen(
                state = state,
                onBack = { exposureOpenState.value = false },
                onConnect = {
                    if (!state.connected) vm.toggleConnection()
                },
                onCheck = CheckExposureRef(vm),
            )
        }
    }
}
