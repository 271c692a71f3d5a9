/*
 * Restarts the tunnel after a boot or an app update when the saved configuration allows it, and
 * reports a blocked start through the shared tunnel state.
 */
package it.telnelix.tunnel.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import it.telnelix.tunnel.config.ConfigStore

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action !in setOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) return
        if (!ConfigStore(context).load().mayRestart) return
        // A start that Android refuses may throw; the failure is caught and shown as a stopped
        // state.
        runCatching {
            ContextCompat.startForegroundService(
                context,
                Intent(context, TunnelService::class.java).setAction(TunnelService.ACTION_RESTORE)
            )
        }.onFailure {
            TunnelState.stopped("Android ha limitato l’avvio automatico. Apri Telnelix e riattiva il telefono.")
        }
    }
}
