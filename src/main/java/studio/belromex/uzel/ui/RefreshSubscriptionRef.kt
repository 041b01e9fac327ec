/*
 * Exposes AppViewModel.refreshSubscription as a no-argument () -> Unit function object.
 */
package studio.belromex.uzel.ui

import studio.belromex.uzel.AppViewModel

internal class RefreshSubscriptionRef(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() { vm.refreshSubscription() }

}
