/*
 * Exposes AppViewModel.setAutoConnect as a (Boolean) -> Unit function object, forwarding the flag.
 */
package studio.belromex.uzel.ui

import studio.belromex.uzel.AppViewModel

internal class SetAutoConnectRef(private val vm: AppViewModel) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) { vm.setAutoConnect(on) }

}
