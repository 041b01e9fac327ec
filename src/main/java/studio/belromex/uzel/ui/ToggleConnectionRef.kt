/*
 * Exposes AppViewModel.toggleConnection as a no-argument () -> Unit function object.
 */
package studio.belromex.uzel.ui

import studio.belromex.uzel.AppViewModel

internal class ToggleConnectionRef(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() { vm.toggleConnection() }

}
