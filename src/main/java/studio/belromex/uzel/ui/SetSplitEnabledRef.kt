/*
 * Exposes AppViewModel.setSplitEnabled as a (Boolean) -> Unit function object, forwarding the
 * flag.
 */
package studio.belromex.uzel.ui

import studio.belromex.uzel.AppViewModel

internal class SetSplitEnabledRef(private val vm: AppViewModel) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) { vm.setSplitEnabled(on) }

}
