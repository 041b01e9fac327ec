/*
 * Exposes AppViewModel.removeSubscription as a no-argument () -> Unit function object.
 */
package studio.belromex.uzel.ui

import studio.belromex.uzel.AppViewModel

internal class RemoveSubscriptionRef(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() { vm.removeSubscription() }

}
