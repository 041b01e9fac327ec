/*
 * Exposes AppViewModel.setTheme as a (ThemeMode) -> Unit function object, forwarding the chosen
 * mode.
 */
package studio.belromex.uzel.ui

import studio.belromex.uzel.AppViewModel
import studio.belromex.uzel.model.ThemeMode

internal class SetThemeRef(private val vm: AppViewModel) : (ThemeMode) -> Unit {
    override fun invoke(m: ThemeMode) { vm.setTheme(m) }

}
