package it.telnelix.tunnel.config

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * The stored enrollment and switches, in the app's SharedPreferences, which are safe to use from
 * any thread. A fresh install loads blank texts and false switches, so it is not enrolled.
 */
class ConfigStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("tunnel_config", Context.MODE_PRIVATE)

    fun load(): TunnelConfig = TunnelConfig(
        relayUrl = prefs.getString(RELAY_URL, "").orEmpty(),
        deviceId = prefs.getString(DEVICE_ID, "").orEmpty(),
        token = prefs.getString(TOKEN, "").orEmpty(),
        requireVpn = prefs.getBoolean(REQUIRE_VPN, false),
        serverUrl = prefs.getString(SERVER_URL, "").orEmpty(),
        deviceName = prefs.getString(DEVICE_NAME, "").orEmpty(),
        enabled = prefs.getBoolean(ENABLED, false),
        unattended = prefs.getBoolean(UNATTENDED, false),
        activeRequested = prefs.getBoolean(ACTIVE_REQUESTED, false),
    )

    fun save(config: TunnelConfig) = prefs.edit()
        .putString(RELAY_URL, config.relayUrl)
        .putString(DEVICE_ID, config.deviceId)
        .putString(TOKEN, config.token)
        .putBoolean(REQUIRE_VPN, config.requireVpn)
        .putString(SERVER_URL, config.serverUrl)
        .putString(DEVICE_NAME, config.deviceName)
        .putBoolean(ENABLED, config.enabled)
        .putBoolean(UNATTENDED, config.unattended)
        .putBoolean(ACTIVE_REQUESTED, config.activeRequested)
        .apply()

    /** Emits the stored config again on every change, until the collector stops. */
    fun observe(): Flow<TunnelConfig> = callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> trySend(load()) }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    fun setUnattended(value: Boolean) = prefs.edit().putBoolean(UNATTENDED, value).apply()

    fun setActiveRequested(value: Boolean) = prefs.edit().putBoolean(ACTIVE_REQUESTED, value).apply()

    /** What the panel's heartbeat pushed. */
    fun updateControl(enabled: Boolean, requireVpn: Boolean, deviceName: String) = prefs.edit()
        .putBoolean(ENABLED, enabled)
        .putBoolean(REQUIRE_VPN, requireVpn)
        .putString(DEVICE_NAME, deviceName)
        .apply()

    /**
     * After a revocation: the phone is no longer enrolled and its switches are off, so it cannot
     * restart by itself. The server address stays to prefill the next pairing.
     */
    fun clearEnrollment() = prefs.edit().clear().putString(SERVER_URL, load().serverUrl).apply()

    private companion object {
        const val RELAY_URL = "relayUrl"
        const val DEVICE_ID = "deviceId"
        const val TOKEN = "token"
        const val REQUIRE_VPN = "requireVpn"
        const val SERVER_URL = "serverUrl"
        const val DEVICE_NAME = "deviceName"
        const val ENABLED = "enabled"
        const val UNATTENDED = "unattended"
        const val ACTIVE_REQUESTED = "activeRequested"
    }
}
