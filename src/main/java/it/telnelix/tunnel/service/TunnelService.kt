/*
 * A foreground service keeps the phone reachable through a relay while the user has asked for it.
 * It periodically sends a heartbeat to the panel and applies the returned policy. onStartCommand
 * calls startAvailability, which checks the stored enrollment, starts a network monitor and
 * launches controlLoop. controlLoop sends a heartbeat every 30 s, or sooner when woken through
 * heartbeatWake, stores the pushed policy and calls reconcileTunnel, which opens a TunnelClient
 * once the network and policy allow it. All mutable fields are read and written from coroutines on
 * the main dispatcher. running and sessionGeneration let late callbacks recognise that they are
 * stale and drop themselves.
 */
package it.telnelix.tunnel.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Network
import android.os.Build
import android.os.IBinder
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import it.telnelix.tunnel.MainActivity
import it.telnelix.tunnel.R
import it.telnelix.tunnel.config.ConfigStore
import it.telnelix.tunnel.config.ServerAddress
import it.telnelix.tunnel.config.TunnelConfig
import it.telnelix.tunnel.network.ActiveNetworkMonitor
import it.telnelix.tunnel.network.ControlApi
import it.telnelix.tunnel.network.DestinationContext
import it.telnelix.tunnel.network.DestinationPolicy
import it.telnelix.tunnel.network.EnrollmentRevoked
import it.telnelix.tunnel.network.ExitIpResolver
import it.telnelix.tunnel.network.RelayConnectionState
import it.telnelix.tunnel.network.TunnelClient
import it.telnelix.tunnel.network.TunnelClientListener

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Servizio in primo piano che mantiene il telefono disponibile per il
 * pannello: controlla periodicamente la policy e apre o chiude il RELAY.
 */
class TunnelService : Service() {

    /**
     * Main.immediate keeps every state change on the main thread, so fields need no locking.
     * SupervisorJob stops one failing child from cancelling the heartbeat loop or the other jobs.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var store: ConfigStore

    /**
     * Null until startAvailability validates the stored config. After each accepted heartbeat it
     * becomes the persisted config overlaid with the pushed policy.
     */
    private var config: TunnelConfig? = null
    private var tunnelClient: TunnelClient? = null
    private var networkMonitor: ActiveNetworkMonitor? = null
    private var heartbeatJob: Job? = null
    private var exitIpJob: Job? = null
    private var reconnectWakeJob: Job? = null
    /**
     * CONFLATED collapses several wake signals sent before the loop receives into one, and trySend
     * never suspends the sender.
     */
    private val heartbeatWake = Channel<Unit>(Channel.CONFLATED)
    private var running = false
    /**
     * Must be true before reconcileTunnel opens a relay. It is reset on a network change, a stale
     * heartbeat or a relay reconnect, so the relay reopens only after a fresh accepted heartbeat.
     */
    private var policyReceived = false
    private val connectionPolicy = ConnectionPolicyGate()
    /**
     * Incremented by closeTunnel and by each new client. Callbacks capture it and ignore
     * themselves on mismatch. Example: a client is created at generation 4 and closeTunnel raises
     * it to 5; a late onTraffic from that client sees 4 != 5 and does nothing.
     */
    private var sessionGeneration = 0L
    /**
     * Null when there is no network, or when a VPN is required but not active.
     */
    private var lastEligibleNetwork: Network? = null
    private var reconnectAttempt = 0
    /**
     * An elapsedRealtime deadline in ms before which reconcileTunnel will not open a relay; 0
     * means no wait.
     */
    private var reconnectNotBefore = 0L

    override fun onCreate() {
        super.onCreate()
        store = ConfigStore(this)
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.notification_channel_description)
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * START persists the user's request before starting. REFRESH only reloads config while running
     * and never starts the service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                store.setActiveRequested(true)
                if (!running) startAvailability()
            }
            // Un intent senza azione (riavvio sticky) segue la stessa via del ripristino.
            ACTION_RESTORE, null -> if (store.load().mayRestart) {
                if (!running) startAvailability()
            } else {
                stopAvailability("Telefono non disponibile")
            }
            ACTION_REFRESH -> if (running) config = store.load()
        }
        // The service asks to be recreated only while it is running and the stored config allows a
        // restart. Otherwise Android leaves it stopped.
        return if (running && store.load().mayRestart) START_STICKY else START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * With unattended set the service keeps running after the task is swiped away. Otherwise the
     * stored request is cleared so a later restore does not restart it.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Senza "Disponibilità continua", chiudere l'interfaccia ferma il
        // relay e spegne l'interruttore.
        if (!store.load().unattended) {
            store.setActiveRequested(false)
            stopAvailability("App chiusa. Abilita Disponibilità continua per lasciarla attiva.")
        }
        super.onTaskRemoved(rootIntent)
    }

    /**
     * running is cleared first so coroutines launched earlier return without publishing state.
     * activeRequested is left untouched here. The stopped state is published only if availability
     * was actually on.
     */
    override fun onDestroy() {
        val wasRunning = running
        running = false
        closeTunnel()
        heartbeatJob?.cancel()
        reconnectWakeJob?.cancel()
        networkMonitor?.stop()
        networkMonitor = null
        serviceScope.coroutineContext[Job]?.cancel()
        if (wasRunning) TunnelState.stopped("Servizio interrotto da Android")
        super.onDestroy()
    }

    /**
     * Every early exit goes through stopAvailability, so startForeground is always paired with a
     * removal of the foreground notification.
     */
    private fun startAvailability() {
        // Il servizio passa subito in primo piano, prima dei controlli.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification("Collegamento al pannello…"),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // API 29 and later require a foreground service type here; older versions pass 0.
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            } else {
                0
            }
        )

        // Any exception from the three checks, including require and getOrThrow, lands in
        // onFailure. That clears the active request and returns before the monitor or the loop is
        // created.
        runCatching {
            val loaded = store.load()
            require(loaded.enrolled) { "Associa questo telefono dal pannello" }
            val validated = loaded.validate().getOrThrow()
            ServerAddress.validateRelay(validated.serverUrl, validated.relayUrl)
            validated
        }.onSuccess { loaded ->
            config = loaded
            running = true
            policyReceived = false
            // Together with policyReceived = false, this makes the first relay of this run wait
            // for a heartbeat accepted in this run.
            connectionPolicy.invalidate()
            TunnelState.phase(TunnelPhase.CONNECTING, "Collegamento al pannello…", busy = true)
            TunnelState.control(null)
        }.onFailure { error ->
            store.setActiveRequested(false)
            stopAvailability(error.message ?: "Associa questo telefono dal pannello")
            return
        }

        // The callback is relaunched on the main scope so it runs serialised with controlLoop and
        // reconcileTunnel.
        networkMonitor = ActiveNetworkMonitor(this) { active ->
            serviceScope.launch {
                if (!running) return@launch
                TunnelState.network(active)
                // Una rete senza VPN non risulta eleggibile quando il
                // pannello ha scelto di richiedere la VPN.
                val eligibleNetwork = if (config?.requireVpn == true && !active.vpnActive) {
                    null
                } else {
                    active.network
                }
                // Only a change of the eligible network tears things down. Example: with
                // requireVpn false, a VPN toggle on the same network keeps the relay open and only
                // wakes the loop.
                if (lastEligibleNetwork != eligibleNetwork) {
                    lastEligibleNetwork = eligibleNetwork
                    policyReceived = false
                    // Un refresh iniziato sulla rete vecchia non deve poter
                    // riaccendere il RELAY.
                    connectionPolicy.invalidate()
                    reconnectWakeJob?.cancel()
                    // Clearing the backoff lets the new network connect as soon as policy is
                    // confirmed. reconnectAttempt is left as it is.
                    reconnectNotBefore = 0L
                    closeTunnel()
                    TunnelState.phase(
                        TunnelPhase.RECONNECTING,
                        "Rete cambiata. Verifico le impostazioni del pannello…",
                        busy = true
                    )
                    notifyStatus("Verifica della connessione e delle impostazioni…")
                }
                // Sent on every callback, changed or not, so the panel hears about the new network
                // state without waiting 30 s.
                heartbeatWake.trySend(Unit)
            }
        }.also { it.start() }

        heartbeatJob = serviceScope.launch { controlLoop() }
    }

    /**
     * Ends when running goes false, the scope is cancelled or config is null. It also returns
     * directly after a stop or revocation.
     */
    private suspend fun controlLoop() {
        while (running && serviceScope.isActive) {
            val current = config ?: break
            val active = networkMonitor?.current
            var retryImmediately = false

            // With no network no heartbeat is sent, and the loop just waits for the next wake or
            // timeout.
            if (active?.network == null) {
                TunnelState.control("Nessuna connessione Internet. Riprovo quando torna la rete.")
            } else {
                // The refresh handle is taken before the HTTP call, so acceptRefresh can reject a
                // response if the gate was invalidated while it was in flight.
                val refresh = connectionPolicy.beginRefresh()
                // Sends the last exit IP found by resolveExitIp, or null when closeTunnel has
                // cleared it.
                val exitIp = TunnelState.value.value.exitIp
                try {
                    val pushedPolicy = withContext(Dispatchers.IO) {
                        ControlApi.heartbeat(active.network, current, active, exitIp)
                    }
                    // stopAvailability may have run on the main thread while the IO call was
                    // suspended.
                    if (!running) return
                    val persisted = store.load()
                    // A different token means the phone was re-enrolled or unenrolled meanwhile. A
                    // false activeRequested means the user switched availability off.
                    if (persisted.token != current.token || !persisted.activeRequested) {
                        stopAvailability("Telefono disconnesso")
                        return
                    }
                    // La rete può cambiare mentre l'HTTP è in volo; uno
                    // snapshot vecchio non deve applicare policy né aprire
                    // una connessione nuova.
                    val activeAfterHeartbeat = networkMonitor?.current
                    if (activeAfterHeartbeat?.network != active.network ||
                        activeAfterHeartbeat.vpnActive != active.vpnActive
                    ) {
                        connectionPolicy.invalidate()
                        policyReceived = false
                        retryImmediately = true
                    } else if (!connectionPolicy.acceptRefresh(refresh, pushedPolicy.enabled)) {
                        // Risposta superata da un'invalidazione successiva:
                        // non applicarla e riprovare subito.
                        retryImmediately = true
                    } else {
                        // Treated as changed when config is null. Example: requireVpn flips from
                        // false to true, so the open relay is closed and reconcileTunnel then
                        // waits for a VPN.
                        val policyChanged = config?.let {
                            it.enabled != pushedPolicy.enabled ||
                                it.requireVpn != pushedPolicy.requireVpn
                        } ?: true
                        if (policyChanged) closeTunnel()
                        // Built from the freshly loaded config, not current, so fields saved
                        // during the request are kept.
                        config = persisted.copy(
                            enabled = pushedPolicy.enabled,
                            requireVpn = pushedPolicy.requireVpn,
                            deviceName = pushedPolicy.deviceName
                        )
                        store.updateControl(
                            enabled = pushedPolicy.enabled,
                            requireVpn = pushedPolicy.requireVpn,
                            deviceName = pushedPolicy.deviceName
                        )
                        policyReceived = true
                        TunnelState.control(null)
                        // Called only after policyReceived is set, because reconcileTunnel refuses
                        // to act without it.
                        reconcileTunnel()
                    }
                } catch (revoked: EnrollmentRevoked) {
                    // Cancella l'associazione solo se è ancora quella usata
                    // per la richiesta: una nuova associazione salvata nel
                    // frattempo resta.
                    if (running &&
                        config?.token == current.token &&
                        store.load().token == current.token
                    ) {
                        store.clearEnrollment()
                        stopAvailability(revoked.message ?: "Accesso rimosso dal pannello")
                    } else if (running) {
                        // As after a successful heartbeat for a replaced token: the loop ends here,
                        // so the service stops rather than stay running without heartbeats.
                        stopAvailability("Telefono disconnesso")
                    }
                    return
                } catch (cancelled: CancellationException) {
                    // Rethrown so cancelling heartbeatJob ends the loop instead of being handled
                    // as an unreachable panel by the catch below.
                    throw cancelled
                } catch (_: Exception) {
                    // An open relay is left running when the panel is unreachable; only the status
                    // text changes. The phase is updated only when no relay exists.
                    connectionPolicy.rejectRefresh(refresh)
                    TunnelState.control("Pannello non raggiungibile. Riprovo automaticamente.")
                    if (tunnelClient == null) {
                        TunnelState.phase(
                            TunnelPhase.RECONNECTING,
                            "In attesa del pannello…"
                        )
                        notifyStatus("In attesa del pannello…")
                    }
                }
            }

            // After a stale response the loop sends a new heartbeat at once instead of waiting.
            if (!retryImmediately) {
                // Attende 30 s, e si sveglia subito se cambia Wi-Fi/cellulare
                // o se Android conferma l'indirizzo pubblico di uscita.
                withTimeoutOrNull(30_000) {
                    heartbeatWake.receive()
                }
            }
        }
    }

    /**
     * The checks run in order: paused by policy, relay already open, network or VPN missing,
     * backoff deadline, gate permit. Only when all pass is a new TunnelClient created.
     */
    private fun reconcileTunnel() {
        val current = config ?: return
        if (!running || !policyReceived) return
        if (!current.enabled) {
            closeTunnel()
            TunnelState.phase(
                TunnelPhase.PAUSED,
                "In pausa dal pannello. Riprenderà quando lo riattivi.",
                busy = true
            )
            notifyStatus("In pausa dal pannello")
            return
        }
        // An open client is kept as it is. Policy changes close it in controlLoop before this
        // runs.
        if (tunnelClient != null) return

        val active = networkMonitor?.current
        if (active?.network == null || (current.requireVpn && !active.vpnActive)) {
            val requirement = if (current.requireVpn && active?.network != null) {
                "In attesa della VPN richiesta dal pannello…"
            } else {
                "In attesa di Internet…"
            }
            TunnelState.phase(TunnelPhase.RECONNECTING, requirement, busy = true)
            notifyStatus(requirement)
            return
        }
        // Rispetta l'attesa calcolata dopo una riconnessione.
        if (SystemClock.elapsedRealtime() < reconnectNotBefore) return
        // Without a permit from the gate nothing opens until a later heartbeat is accepted.
        if (!connectionPolicy.consumeConnectionPermit()) return

        // The network is captured here, so networkProvider returns null once the active network
        // differs or the required VPN drops, and the client cannot move to another network.
        val approvedNetwork = active.network
        sessionGeneration += 1
        val generation = sessionGeneration
        tunnelClient = TunnelClient(
            config = current,
            networkProvider = {
                networkMonitor?.current
                    ?.takeIf { snapshot ->
                        snapshot.network == approvedNetwork &&
                            (!current.requireVpn || snapshot.vpnActive)
                    }
                    ?.network
            },
            destinationContextProvider = {
                networkMonitor?.current?.let { snapshot ->
                    DestinationPolicy.contextFrom(
                        linkProperties = snapshot.linkProperties,
                        includeOnLinkRoutes = !snapshot.vpnActive
                    )
                } ?: DestinationContext()
            },
            listener = object : TunnelClientListener {
                override fun onConnectionState(state: RelayConnectionState, detail: String) {
                    // This runs before the hop to the main scope, so the gate is invalidated even
                    // when the launched block then drops itself on a stale generation.
                    if (state == RelayConnectionState.RECONNECTING) connectionPolicy.invalidate()
                    serviceScope.launch {
                        if (!running || generation != sessionGeneration) return@launch
                        val phase = when (state) {
                            RelayConnectionState.CONNECTING -> TunnelPhase.CONNECTING
                            RelayConnectionState.CONNECTED -> TunnelPhase.CONNECTED
                            RelayConnectionState.RECONNECTING -> TunnelPhase.RECONNECTING
                        }
                        TunnelState.phase(phase, detail, busy = phase == TunnelPhase.RECONNECTING)
                        notifyStatus(detail)
                        when (phase) {
                            TunnelPhase.CONNECTED -> {
                                reconnectAttempt = 0
                                reconnectNotBefore = 0L
                                resolveExitIp(generation)
                            }
                            TunnelPhase.RECONNECTING -> {
                                policyReceived = false
                                closeTunnel()
                                // Doubles from 1 s and is capped at 30 s. Attempts 0, 1, 2, 3, 4
                                // give 1, 2, 4, 8, 16 s. Attempt 5 would give 32 s, capped to 30,
                                // and every later attempt stays at 30 because the shift is capped
                                // at 5. CONNECTED resets the counter.
                                val delaySeconds = minOf(
                                    30L,
                                    1L shl minOf(reconnectAttempt, 5)
                                )
                                reconnectAttempt += 1
                                val delayMillis = delaySeconds * 1_000L
                                reconnectNotBefore = SystemClock.elapsedRealtime() + delayMillis
                                reconnectWakeJob?.cancel()
                                // Wakes the loop when the backoff ends, so a heartbeat can grant
                                // the next connection right away. Any earlier wake job is
                                // replaced.
                                reconnectWakeJob = serviceScope.launch {
                                    delay(delayMillis)
                                    heartbeatWake.trySend(Unit)
                                }
                            }
                            else -> Unit
                        }
                    }
                }

                override fun onTraffic(activeStreams: Int, bytesFromPc: Long, bytesToPc: Long) {
                    serviceScope.launch {
                        if (running && generation == sessionGeneration) {
                            TunnelState.traffic(activeStreams, bytesFromPc, bytesToPc)
                        }
                    }
                }

                // Only wakes the loop. The immediate heartbeat then decides, through
                // EnrollmentRevoked or the pushed policy, whether to stop.
                override fun onAccessRevoked() {
                    serviceScope.launch {
                        if (running && generation == sessionGeneration) {
                            heartbeatWake.trySend(Unit)
                        }
                    }
                }
            }
        ).also { it.start() }
    }

    /**
     * Can be called with no client. Raising the generation first makes every callback of the
     * client being stopped stale.
     */
    private fun closeTunnel() {
        sessionGeneration += 1
        exitIpJob?.cancel()
        tunnelClient?.stop()
        tunnelClient = null
        TunnelState.exitIp(null)
        TunnelState.traffic(0, 0, 0)
    }

    /**
     * running is cleared first so notifyStatus and pending callbacks stop publishing.
     * activeRequested is not changed here; callers that must clear it do so themselves.
     */
    private fun stopAvailability(detail: String) {
        running = false
        closeTunnel()
        heartbeatJob?.cancel()
        heartbeatJob = null
        reconnectWakeJob?.cancel()
        reconnectWakeJob = null
        connectionPolicy.invalidate()
        networkMonitor?.stop()
        networkMonitor = null
        TunnelState.stopped(detail)
        TunnelState.control(null)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Uses the same VPN eligibility rule as the network callback, and returns without a lookup
     * when no eligible network exists.
     */
    private fun resolveExitIp(generation: Long) {
        exitIpJob?.cancel()
        val current = config ?: return
        val active = networkMonitor?.current ?: return
        val network = if (current.requireVpn && !active.vpnActive) null else active.network
        if (network == null) return
        exitIpJob = serviceScope.launch {
            val exitIp = withContext(Dispatchers.IO) { ExitIpResolver.resolve(network) }
            if (!running || generation != sessionGeneration) return@launch
            // Se la rete è cambiata mentre la richiesta era in volo, il
            // risultato non vale più.
            if (networkMonitor?.current?.network != network) return@launch
            TunnelState.exitIp(exitIp)
            notifyStatus(exitIp?.let { "Disponibile · IP $it" } ?: "Disponibile · IP non verificato")
            // Trasporta il nuovo indirizzo al pannello senza attendere il
            // prossimo ciclo da 30 s.
            heartbeatWake.trySend(Unit)
        }
    }

    private fun notification(content: String): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification
        // that opens MainActivity.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // setOnlyAlertOnce keeps the frequent status updates posted under the same ID from
        // alerting again.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_tunnel_notification)
            .setContentTitle("Telnelix · ${config?.deviceName?.takeIf(String::isNotBlank) ?: "Telefono collegato"}")
            .setContentText(content)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    private fun notifyStatus(detail: String) {
        // Dopo l'arresto, callback asincrone tardive non devono ripubblicare
        // la notifica.
        if (!running) return
        getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, notification(detail))
    }

    companion object {
        /**
         * Intents sent to this service must use these exact action strings, or onStartCommand
         * ignores them.
         */
        const val ACTION_START = "it.telnelix.tunnel.action.START"
        const val ACTION_RESTORE = "it.telnelix.tunnel.action.RESTORE"
        const val ACTION_REFRESH = "it.telnelix.tunnel.action.REFRESH"

        private const val CHANNEL_ID = "telnelix_tunnel_active"
        /**
         * Shared by startForeground and notifyStatus, so each status update replaces the
         * foreground notification instead of adding a new one.
         */
        private const val NOTIFICATION_ID = 1001
    }
}
