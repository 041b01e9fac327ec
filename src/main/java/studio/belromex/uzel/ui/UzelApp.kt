/*
 * Renders the app shell. Until onboarding is finished it shows only the onboarding screen. After
 * that it shows a tab area with a bottom bar, and above them a settings overlay and an exposure
 * overlay. Navigation lives in three remembered values: the selected tab, whether settings is open
 * and whether exposure is open. Back presses reset them through BackHandler registrations. The
 * view model reaches screens wrapped in small objects built from it. The tab column, the settings
 * layer and the exposure layer are placed in that order in one Box, so each later layer draws over
 * the earlier ones.
 */
package studio.belromex.uzel.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import studio.belromex.uzel.AppState
import studio.belromex.uzel.AppViewModel
import studio.belromex.uzel.ui.components.lerpColor
import studio.belromex.uzel.ui.home.HomeScreen
import studio.belromex.uzel.ui.locations.LocationsActions
import studio.belromex.uzel.ui.locations.LocationsScreen
import studio.belromex.uzel.ui.onboarding.OnboardingScreen
import studio.belromex.uzel.ui.settings.SettingsActions
import studio.belromex.uzel.ui.settings.SettingsScreen
import studio.belromex.uzel.ui.subscription.SubscriptionScreen
import studio.belromex.uzel.ui.theme.uzel

/**
 * Главная оболочка: онбординг -> три основные вкладки (Home / Locations / Plan),
 * а настройки и экран открытости поверх них. Навигация — ручные стейт-переменные.
 */
@Composable
fun UzelApp(vm: AppViewModel, state: AppState) {
    // The navigation state below is only created once this branch is skipped, so the main shell
    // starts on Home with both overlays closed.
    if (!state.onboardingDone) {
        Box(
            Modifier
                .fillMaxSize()
                .background(uzel.background)
                .windowInsetsPadding(WindowInsets.systemBars)
        ) {
            // Completion goes straight to the view model; this screen stays until a state with
            // onboardingDone set arrives.
            OnboardingScreen(onDone = vm::finishOnboarding)
        }
        // Returning here skips the whole main shell, including its Back handlers.
        return
    }

    var tab by remember { mutableStateOf(Tab.Home) }
    var settingsOpen by remember { mutableStateOf(false) }
    // The holder itself is kept, not just a delegated var, so the same MutableState can be passed
    // to UzelAppExposureContent; the delegate on the next line reads and writes that same value.
    val exposureOpenState = remember { mutableStateOf(false) }
    var exposureOpen by exposureOpenState

    // Android «назад» закрывает поверхности в правильном порядке.
    BackHandler(enabled = settingsOpen) { settingsOpen = false }
    // This is registered after the settings handler. When both overlays are open (exposure opened
    // from settings), Back closes the exposure sheet first, which is drawn above settings.
    BackHandler(enabled = exposureOpen) { exposureOpen = false }
    // Back from Locations or Plan returns to Home. On Home with no overlay open, all three
    // handlers are disabled and Back falls through to the system.
    BackHandler(enabled = !settingsOpen && tab != Tab.Home) { tab = Tab.Home }

    Box(Modifier.fillMaxSize().background(uzel.background)) {
        // Only the status bar inset is applied here; the bottom inset is handled inside BottomBar.
        // The tab content takes all height left over after BottomBar. Its slide direction comes
        // from tab ordinals: moving to a higher ordinal gives direction 1, so on a 1080 px wide
        // area the new content enters from 180 px right while the old one leaves 180 px left;
        // moving to a lower ordinal mirrors this.
        Column(
            Modifier
                .fillMaxSize()
                .padding(top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding())
        ) {
            // Горизонтальный слайд + кросс-фейд при смене вкладки.
            AnimatedContent(
                targetState = tab,
                modifier = Modifier.weight(1f),
                transitionSpec = {
                    val direction =
                        if (targetState.ordinal > initialState.ordinal) 1 else -1
                    (slideInHorizontally(tween(320)) { width -> width / 6 * direction } + fadeIn(tween(240)))
                        .togetherWith(
                            slideOutHorizontally(tween(320)) { width -> -width / 6 * direction } + fadeOut(tween(180)),
                        )
                },
                label = "tab",
            ) { current ->
                when (current) {
                    // Apart from the toggle object, every Home callback only changes local
                    // navigation state and never touches the view model.
                    Tab.Home -> HomeScreen(
                        state = state,
                        onToggle = ToggleConnectionRef(vm),
                        onOpenLocations = { tab = Tab.Locations },
                        onOpenSettings = { settingsOpen = true },
                        onOpenExposure = { exposureOpen = true },
                    )
                    // Six view-model wrappers are passed to LocationsActions by position, so their
                    // order must match its constructor.
                    Tab.Locations -> LocationsScreen(
                        state = state,
                        actions = LocationsActions(
                            SelectNodeRef(vm),
                            SelectAutoRef(vm),
                            MeasurePingsRef(vm),
                            AddSubscriptionRef(vm),
                            RefreshSubscriptionRef(vm),
                            RemoveSubscriptionRef(vm),
                        ),
                    )
                    // The Plan tab receives only the state and gets no callbacks.
                    Tab.Plan -> SubscriptionScreen(state)
                }
            }
            // The bar sits below the weighted tab area, so it stays still while tab content
            // animates.
            BottomBar(selected = tab, onSelect = { tab = it })
        }

        // Оверлей настроек — толчком снизу.
        AnimatedContent(
            targetState = settingsOpen,
            transitionSpec = {
                (slideInVertically(tween(320)) { it / 8 } + fadeIn(tween(220)))
                    .togetherWith(fadeOut(tween(200)) + slideOutVertically(tween(320)) { it / 8 })
            },
            label = "settings",
        ) { open ->
            if (open) {
                // This layer covers the whole shell, bottom bar included, so it paints its own
                // opaque background and applies every system-bar inset itself.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(uzel.background)
                        .windowInsetsPadding(WindowInsets.systemBars)
                ) {
                    // Sign-out closes settings before calling the view model. Opening exposure
                    // leaves settings open underneath, so closing exposure shows settings again.
                    SettingsScreen(
                        state = state,
                        actions = SettingsActions(
                            SetAutoConnectRef(vm),
                            SetSplitEnabledRef(vm),
                            ToggleAppRef(vm),
                            SetProtocolRef(vm),
                            SetThemeRef(vm),
                            onSignOut = { settingsOpen = false; vm.signOut() },
                            onExposure = { exposureOpen = true },
                        ),
                        onBack = { settingsOpen = false },
                    )
                }
            }
        }

        // Оверлей открытости — выезжает снизу как лист.
        AnimatedContent(
            targetState = exposureOpen,
            transitionSpec = {
                (slideInVertically(tween(320)) { it / 8 } + fadeIn(tween(220)))
                    .togetherWith(fadeOut(tween(200)) + slideOutVertically(tween(320)) { it / 8 })
            },
            label = "exposure",
        ) { open ->
            UzelAppExposureContent(open, state, vm, exposureOpenState)
        }
    }
}

/**
 * Draws one entry per Tab.entries in declaration order, the same ordinal order that sets the tab
 * slide direction.
 */
@Composable
private fun BottomBar(selected: Tab, onSelect: (Tab) -> Unit) {
    // Bottom padding is the navigation bar inset plus 8 dp, so the labels sit above the system
    // navigation area.
    Row(
        Modifier
            .fillMaxWidth()
            .background(uzel.background)
            .padding(horizontal = 12.dp)
            .padding(
                top = 6.dp,
                bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + 8.dp,
            ),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        // animateFloatAsState is called inside the loop, so each tab keeps its own animation by
        // its position; this holds because the entries list never changes.
        Tab.entries.forEach { item ->
            val on = item == selected
            // Точка-индикатор и цвет текста плавно проявляются у активной вкладки.
            val dotAlpha by animateFloatAsState(
                targetValue = if (on) 1f else 0f,
                animationSpec = tween(260),
                label = "tab",
            )
            // Clipping before clickable gives the press feedback a rounded shape; padding after
            // clickable widens the touch area to include it.
            Column(
                Modifier
                    .clip(CircleShape)
                    .clickable { onSelect(item) }
                    .padding(horizontal = 18.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The dot blends from the background colour to the accent. At dotAlpha 0 it
                // matches the bar and cannot be seen; at 0.5 it is halfway to the accent.
                Box(
                    Modifier
                        .size(5.dp)
                        .clip(CircleShape)
                        .background(lerpColor(uzel.background, uzel.accent, dotAlpha))
                )
                Spacer(Modifier.height(6.dp))
                // The label fades from textSoft to text with the same progress as the dot, so both
                // change together.
                Text(
                    item.title,
                    style = MaterialTheme.typography.labelLarge,
                    color = lerpColor(uzel.textSoft, uzel.text, dotAlpha),
                )
            }
        }
    }
}
