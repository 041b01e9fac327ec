/*
 * Exposes AppViewModel.toggleApp as a (String) -> Unit function object, forwarding the package
 * string.
 */
package studio.belromex.uzel.ui

import studio.belromex.uzel.AppViewModel

internal class ToggleAppRef(private val vm: AppViewModel) : (String) -> Unit {
    override fun invoke(pkg: String) { vm.toggleApp(pkg) }

}
