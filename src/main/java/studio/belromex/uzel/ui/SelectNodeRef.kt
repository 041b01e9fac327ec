/*
 * Exposes AppViewModel.selectNode as a (Node) -> Unit function object, forwarding the node
 * unchanged.
 */
package studio.belromex.uzel.ui

import studio.belromex.uzel.AppViewModel
import studio.belromex.uzel.model.Node

internal class SelectNodeRef(private val vm: AppViewModel) : (Node) -> Unit {
    override fun invoke(node: Node) { vm.selectNode(node) }

}
