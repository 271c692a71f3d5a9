/*
 * Tracks the system default network and pushes a fresh ActiveNetwork snapshot to onUpdate whenever
 * the default-network callback fires. start registers once and publishes right away; stop
 * unregisters. current always holds the latest snapshot. The first snapshot is taken at
 * construction, and onUpdate is not called for it.
 */
package it.telnelix.tunnel.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities

class ActiveNetworkMonitor(
    context: Context,
    private val onUpdate: (ActiveNetwork) -> Unit,
) {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * This flag makes repeated start or stop calls no-ops, so the callback is never registered
     * twice.
     */
    private var registered = false

    @Volatile
    var current: ActiveNetwork = snapshot()
        private set

    /**
     * Each event ignores its network argument and rebuilds the whole snapshot from
     * manager.activeNetwork.
     */
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = publish()
        override fun onLost(network: Network) = publish()
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = publish()
        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) = publish()
    }

    fun start() {
        if (registered) return
        registered = true
        connectivityManager.registerDefaultNetworkCallback(callback)
        publish()
    }

    fun stop() {
        if (!registered) return
        registered = false
        // Any exception from unregistering is swallowed, so stop always returns normally.
        runCatching { connectivityManager.unregisterNetworkCallback(callback) }
    }

    private fun publish() {
        current = snapshot()
        onUpdate(current)
    }

    private fun snapshot(): ActiveNetwork {
        val manager = connectivityManager
        val network = manager.activeNetwork
        val caps = network?.let(manager::getNetworkCapabilities)
        // Labels join in this fixed order. Wi-Fi with a VPN gives "Wi-Fi + VPN". A network with
        // none of these transports gives "Rete attiva", and no network gives "Nessuna rete".
        val labels = buildList {
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) add("Wi-Fi")
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) add("Rete mobile")
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true) add("Ethernet")
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) add("VPN")
        }
        return ActiveNetwork(
            network = network,
            label = if (network == null) "Nessuna rete" else labels.joinToString(" + ").ifEmpty { "Rete attiva" },
            vpnActive = caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true,
            validated = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true,
            metered = manager.isActiveNetworkMetered,
            linkProperties = network?.let(manager::getLinkProperties),
        )
    }
}
