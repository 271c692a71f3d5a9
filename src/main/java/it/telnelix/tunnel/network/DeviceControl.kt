/*
 * Device settings the server returns from each heartbeat.
 */
package it.telnelix.tunnel.network

data class DeviceControl(
    val enabled: Boolean,
    val requireVpn: Boolean,
    val deviceName: String,
)
