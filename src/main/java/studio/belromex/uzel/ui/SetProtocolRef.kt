/*
 * Exposes AppViewModel.setProtocol as a (Protocol) -> Unit function object, forwarding the chosen
 * protocol.
 */
package studio.belromex.uzel.ui

import studio.belromex.uzel.AppViewModel
import studio.belromex.uzel.model.Protocol

internal class SetProtocolRef(private val vm: AppViewModel) : (Protocol) -> Unit {
    override fun invoke(p: Protocol) { vm.setProtocol(p) }

}
