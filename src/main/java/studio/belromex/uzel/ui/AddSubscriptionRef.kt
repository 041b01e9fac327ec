/*
 * Exposes AppViewModel.addSubscription as a (String) -> Unit function object, passing the string
 * through.
 */
package studio.belromex.uzel.ui

import studio.belromex.uzel.AppViewModel

internal class AddSubscriptionRef(private val vm: AppViewModel) : (String) -> Unit {
    override fun invoke(value: String) { vm.addSubscription(value) }

}
