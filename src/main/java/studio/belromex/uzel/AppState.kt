package studio.belromex.uzel

import android.content.Intent
import studio.belromex.uzel.model.ConnectionState
import studio.belromex.uzel.model.Exposure
import studio.belromex.uzel.model.Node
import studio.belromex.uzel.model.Protocol
import studio.belromex.uzel.model.Selection
import studio.belromex.uzel.model.SplitApp
import studio.belromex.uzel.model.Subscription
import studio.belromex.uzel.model.ThemeMode
import studio.belromex.uzel.model.Traffic
import studio.belromex.uzel.model.splitApps

/** Slice of the client state shown by the UI. */
data class AppState(
    val connection: ConnectionState = ConnectionState.Off,
    val subscription: Subscription? = null,
    val subBusy: Boolean = false,
    val subError: String? = null,
    val selection: Selection? = null,
    val sessionSeconds: Int = 0,
    val traffic: Traffic = Traffic(),
    val autoConnect: Boolean = false,
    val splitEnabled: Boolean = true,
    val apps: List<SplitApp> = splitApps,
    val protocol: Protocol = Protocol.Auto,
    val theme: ThemeMode = ThemeMode.System,
    val onboardingDone: Boolean = false,
    val pingTest: PingTest? = null,
    val measured: Map<String, Int> = emptyMap(),
    // Non-null while the system VPN-permission dialog must be shown.
    val vpnIntent: Intent? = null,
    // Error reported by the VPN engine; `null` when there is none.
    val error: String? = null,
    // Reachability of the subscription server, kept apart from the per-node
    // `measured` pings. `null`: not measured.
    val exposureDirect: Exposure? = null,
    val exposureVia: Exposure? = null,
    val exposureBusy: Boolean = false,
    val exposureError: String? = null,
) {
    /**
     * Every state other than On reads as not connected.
     */
    val connected: Boolean get() = connection == ConnectionState.On

    /** Nodes with measured latency, best (lowest ping) first. */
    val nodeList: List<Node>
        get() = (subscription?.nodes.orEmpty())
            .map { it.copy(ping = measured[it.id]) }
            // Measured nodes first by ascending ping, unmeasured last; the
            // order is left untouched while a ping test is running.
            .let { ns -> if (pingTest == null) ns.sortedWith(compareBy(nullsLast()) { it.ping }) else ns }

    /**
     * The first entry of nodeList, recomputed on every read. It is null when there is no
     * subscription or it has no nodes. While a ping test runs, or when nothing is measured, it is
     * the first node in subscription order, since the sort is skipped or stable.
     */
    val bestNode: Node? get() = nodeList.firstOrNull()
}
