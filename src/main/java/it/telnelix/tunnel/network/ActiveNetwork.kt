package it.telnelix.tunnel.network

import android.net.LinkProperties
import android.net.Network

/** Istantanea della rete attiva. */
data class ActiveNetwork(
    val network: Network?,
    val label: String,
    val vpnActive: Boolean,
    val validated: Boolean,
    val metered: Boolean,
    val linkProperties: LinkProperties?,
)
