/*
 * Runs the phone side of Telnelix: a single Compose screen that pairs the phone with a panel and
 * then shows and controls the tunnel service. The screen reads three sources. Saved configuration
 * comes from ConfigStore, live tunnel status comes from the shared TunnelState holder, and form
 * text, busy flag and messages come from PhoneViewModel. Before pairing it shows the pairing form,
 * and afterwards it shows status and controls. Every foreground start goes through requestStart,
 * which on Android 13 and later first asks for notification permission. A pendingStart flag
 * carries the start across that dialog. View links that open the app prefill the pairing form.
 */
package it.telnelix.tunnel

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.telnelix.tunnel.config.ConfigStore
import it.telnelix.tunnel.config.TunnelConfig
import it.telnelix.tunnel.service.TunnelPhase
import it.telnelix.tunnel.service.TunnelService
import it.telnelix.tunnel.service.TunnelState
import it.telnelix.tunnel.service.TunnelUiState
import java.util.Locale

class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so the same instance survives rotation. That is why onCreate
     * only forwards the launch link on a fresh start.
     */
    private val model: PhoneViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A new store is built on each onCreate and passed down; PhoneScreen keys its observer on
        // this instance.
        val store = ConfigStore(this)
        // A recreated activity has already handed its link to the surviving view model.
        if (savedInstanceState == null) openLink(intent)
        setContent { MaterialTheme { PhoneScreen(store, model) } }
    }

    /**
     * A link sent to an instance that already exists arrives here instead of through onCreate, so
     * it must be forwarded too.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openLink(intent)
    }

    /** A telnelix://pair link that opens the app fills in the pairing form. */
    private fun openLink(intent: Intent?) {
        // Launcher starts and other actions are ignored. The whole data string is handed over, and
        // parsing is left to prefillFromIntent.
        if (intent?.action == Intent.ACTION_VIEW) intent.dataString?.let(model::prefillFromIntent)
    }
}

@Composable
private fun PhoneScreen(store: ConfigStore, model: PhoneViewModel) {
    // remember(store) stops observe() from creating a new flow on every recomposition.
    // store.load() supplies the stored values synchronously, so the first frame already shows the
    // right branch.
    val config by remember(store) { store.observe() }.collectAsStateWithLifecycle(store.load())
    // Collected without an initial value, so TunnelState.value is a StateFlow. It is shared
    // process-wide rather than owned by the view model.
    val tunnel by TunnelState.value.collectAsStateWithLifecycle()
    val actions by model.actions.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Both flags use rememberSaveable, so they survive recreation. pendingStart must survive
    // because the permission dialog can outlive this activity instance, and the result callback
    // then runs in the new one.
    var unattendedConsent by rememberSaveable { mutableStateOf(false) }
    var pendingStart by rememberSaveable { mutableStateOf(false) }
    // TunnelPhase has exactly six values, as the exhaustive when in StatusCard shows. This set
    // therefore means "neither STOPPED nor ERROR".
    val running = tunnel.phase in setOf(
        TunnelPhase.CONNECTING,
        TunnelPhase.CONNECTED,
        TunnelPhase.RECONNECTING,
        TunnelPhase.PAUSED,
    )

    // startForegroundService can throw, for example when Android forbids foreground starts from
    // the background. The failure becomes a user message instead of a crash.
    fun startTunnel() {
        runCatching {
            ContextCompat.startForegroundService(
                context,
                Intent(context, TunnelService::class.java)
                    .setAction(TunnelService.ACTION_START)
            )
        }.onFailure {
            model.message("Android non consente l’avvio. Riprova tenendo l’app aperta.")
        }
    }
    // The service is started whether or not permission is granted; a denial only adds a hint about
    // notifications. The pendingStart check ensures only a request made by requestStart leads to a
    // start.
    val notificationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (pendingStart) {
            pendingStart = false
            startTunnel()
        }
        if (!granted) {
            model.message(
                "Abilita le notifiche dalle impostazioni per vedere quando Telnelix condivide la connessione."
            )
        }
    }

    // POST_NOTIFICATIONS is a runtime permission only from API 33. On older versions the check
    // short-circuits and the service starts at once.
    fun requestStart() {
        val needsNotificationPermission = Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        if (needsNotificationPermission) {
            pendingStart = true
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            startTunnel()
        }
    }

    // Keyed on needsStart, so the effect runs each time the view model raises the flag. The flag
    // is consumed before starting, so a later recomposition or recreation does not start the
    // service a second time. The shared consent checkbox is also cleared.
    LaunchedEffect(actions.needsStart) {
        if (actions.needsStart) {
            unattendedConsent = false
            model.consumeStart()
            requestStart()
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // The insets padding keeps content clear of system bars and cutouts. Vertical scroll lets
        // the long enrolled layout fit small screens.
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    "Telnelix",
                    style = MaterialTheme.typography.headlineLarge,
                    fontWeight = FontWeight.Bold
                )
                // Once paired, a blank device name falls back to a generic label instead of an
                // empty line.
                Text(
                    if (config.enrolled) {
                        config.deviceName.ifBlank { "Il tuo telefono" }
                    } else {
                        "Collega questo telefono una volta sola."
                    },
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // The whole screen switches on the stored enrolled flag. It changes as soon as the
            // store emits after pairing.
            if (!config.enrolled) {
                Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFEAF0FF))) {
                    PrivacyBrief()
                }
                // Disabled while busy, so input cannot change during an enrollment request.
                OutlinedTextField(
                    value = actions.pairingInput,
                    onValueChange = model::editPairingInput,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !actions.busy,
                    label = { Text("Pannello Telnelix") },
                    supportingText = { Text("Incolla il link o il codice di accesso ricevuto dal pannello") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    singleLine = true
                )
                // Only the first clip item's text is used. An empty clipboard, a non-text clip or
                // blank text all produce the same hint instead of clearing the field.
                OutlinedButton(
                    onClick = {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val value = clipboard.primaryClip
                            ?.takeIf { it.itemCount > 0 }
                            ?.getItemAt(0)
                            ?.text
                            ?.toString()
                        if (value.isNullOrBlank()) {
                            model.message("Copia prima il link o il codice dal pannello.")
                        } else {
                            model.editPairingInput(value)
                        }
                    },
                    enabled = !actions.busy
                ) {
                    Text("Incolla dagli appunti")
                }
                OutlinedTextField(
                    value = actions.serverUrl,
                    onValueChange = model::editServer,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !actions.busy,
                    label = { Text("Indirizzo Telnelix") },
                    placeholder = { Text("https://panel.example") },
                    supportingText = { Text("Richiesto se usi un’installazione self-hosted") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    singleLine = true
                )
                UnattendedConsent(
                    checked = unattendedConsent,
                    onCheckedChange = { unattendedConsent = it },
                    enabled = !actions.busy
                )
                // Requires not busy, both fields non-blank and the consent box ticked. The consent
                // value is passed to enroll rather than saved here.
                Button(
                    onClick = { model.enroll(unattendedConsent) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !actions.busy &&
                        actions.serverUrl.isNotBlank() &&
                        actions.pairingInput.isNotBlank() &&
                        unattendedConsent
                ) {
                    EnrollButtonLabel(actions)
                }
            } else {
                // The enrolled branch: status, restart and unattended-mode controls, and device
                // details.
                StatusCard(tunnel)
                tunnel.controlDetail?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Because of the six-phase set above, this button appears exactly when running is
                // false.
                if (tunnel.phase == TunnelPhase.STOPPED || tunnel.phase == TunnelPhase.ERROR) {
                    Button(
                        onClick = { requestStart() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !actions.busy
                    ) {
                        Text("Riconnetti")
                    }
                }
                Text(
                    "Dal pannello puoi mettere il telefono in pausa, riattivarlo o revocarne l’accesso. " +
                        "Per rimuovere Telnelix dal telefono, disinstalla l’app.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                if (config.unattended) {
                    Text("Disponibilità continua attiva", fontWeight = FontWeight.SemiBold)
                    Text(
                        "Telnelix condivide la connessione anche quando chiudi l’app e prova " +
                            "a ripartire dopo il riavvio e il primo sblocco. Mantieni il " +
                            "telefono acceso, connesso e in carica.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                } else {
                    UnattendedConsent(
                        checked = unattendedConsent,
                        onCheckedChange = { unattendedConsent = it },
                        enabled = !actions.busy
                    )
                    // The consent is saved first, then the checkbox is reset. A running service
                    // only gets ACTION_REFRESH through a plain startService, since it is already
                    // in the foreground. A stopped one goes through the full start path, including
                    // the permission prompt.
                    OutlinedButton(
                        enabled = unattendedConsent && !actions.busy,
                        onClick = {
                            store.setUnattended(true)
                            unattendedConsent = false
                            if (running) {
                                context.startService(
                                    Intent(context, TunnelService::class.java)
                                        .setAction(TunnelService.ACTION_REFRESH)
                                )
                            } else {
                                requestStart()
                            }
                        }
                    ) {
                        Text("Abilita disponibilità continua")
                    }
                }
                Text(
                    "Nelle impostazioni Android puoi consentire l’uso della batteria " +
                        "senza restrizioni, gestire le notifiche, arrestare o disinstallare " +
                        "l’app. Restano disponibili anche i controlli di arresto di Android.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Opens this app's system details page. runCatching drops the error silently if no
                // activity can handle the intent.
                OutlinedButton(
                    onClick = {
                        runCatching {
                            context.startActivity(
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:${context.packageName}")
                                )
                            )
                        }
                    }
                ) {
                    Text("Gestisci Telnelix dalle impostazioni")
                }
                Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFEAF0FF))) {
                    EnrolledDetails(config)
                }
            }

            // Busy and message are shared by both branches, so they render below either layout.
            if (actions.busy) {
                CircularProgressIndicator(
                    modifier = Modifier.semantics { contentDescription = "Operazione in corso" }
                )
            }
            actions.message?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Stateless: the caller owns the checked value. Both the pairing form and the enrolled screen bind
 * it to the same unattendedConsent state.
 */
@Composable
private fun UnattendedConsent(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean
) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // weight(1f) lets the text take the remaining width and wrap, so the checkbox keeps its
        // size at the row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text("Disponibilità continua", fontWeight = FontWeight.SemiBold)
            Text(
                "Consento a Telnelix di condividere la connessione anche quando chiudo " +
                    "l’app e di ripartire dopo il riavvio e il primo sblocco. Posso " +
                    "mettere in pausa o revocare l’accesso dal pannello, oppure " +
                    "disinstallare l’app.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            modifier = Modifier.semantics {
                contentDescription = "Consento la disponibilità continua e l’avvio automatico"
            }
        )
    }
}

/**
 * Static, read-only text shown before pairing; it has no inputs and no state.
 */
@Composable
private fun PrivacyBrief() {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Cosa condivide l’associazione", fontWeight = FontWeight.SemiBold)
        listOf(
            "Il PC collegato al pannello usa la connessione Internet di questo telefono.",
            "Il telefono invia al pannello il tipo di rete, lo stato della VPN, l’IP di uscita e la versione dell’app.",
            "Le connessioni del PC raggiungono solo siti web (porte 80 e 443) su indirizzi pubblici, mai la rete locale.",
            "Dal pannello puoi mettere in pausa il telefono o revocarne l’accesso; disinstallando l’app lo rimuovi.",
        ).forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
    }
}

/**
 * Switches the label while busy, so the button text itself shows that pairing is in progress.
 */
@Composable
private fun EnrollButtonLabel(actions: PhoneActions) {
    Text(if (actions.busy) "Associazione in corso…" else "Associa il telefono")
}

/**
 * A blank device name shows a dash. Server URL and device ID are shown exactly as stored.
 */
@Composable
private fun EnrolledDetails(config: TunnelConfig) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Dettagli dell’associazione", fontWeight = FontWeight.SemiBold)
        StatusLine("Server", config.serverUrl)
        StatusLine("Nome del dispositivo", config.deviceName.ifBlank { "—" })
        StatusLine("ID dispositivo", config.deviceId)
        StatusLine("VPN richiesta dal pannello", if (config.requireVpn) "Sì" else "No")
    }
}

/**
 * Both when expressions have no else, so adding a TunnelPhase value forces a colour and a label to
 * be chosen here.
 */
@Composable
private fun StatusCard(state: TunnelUiState) {
    val statusColor = when (state.phase) {
        TunnelPhase.CONNECTED -> Color(0xFF217A45)      // green
        TunnelPhase.CONNECTING,
        TunnelPhase.RECONNECTING,
        TunnelPhase.PAUSED -> Color(0xFF9A6500)         // status amber
        TunnelPhase.ERROR -> MaterialTheme.colorScheme.error
        TunnelPhase.STOPPED -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    val label = when (state.phase) {
        TunnelPhase.CONNECTED -> "Disponibile"
        TunnelPhase.CONNECTING -> "Collegamento"
        TunnelPhase.RECONNECTING -> "Riconnessione"
        TunnelPhase.PAUSED -> "In pausa"
        TunnelPhase.ERROR -> "Da controllare"
        TunnelPhase.STOPPED -> "Disconnesso"
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The badge uses the status colour at 12% alpha as a pill background behind
            // full-strength text of the same colour.
            Text(
                label,
                modifier = Modifier
                    .background(statusColor.copy(alpha = 0.12f), RoundedCornerShape(100.dp))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = statusColor,
                fontWeight = FontWeight.SemiBold
            )
            Text(state.detail, color = MaterialTheme.colorScheme.onSurfaceVariant)
            HorizontalDivider()
            StatusLine("Connessione", state.networkLabel)
            // A missing exit IP is shown as waiting rather than left empty.
            StatusLine("IP condiviso", state.exitIp ?: "In attesa")
            StatusLine("VPN", if (state.vpnActive) "Attiva" else "Non attiva")
            // Traffic in both directions is summed into one figure before formatting.
            StatusLine("Dati trasferiti", formatBytes(state.bytesFromPc + state.bytesToPc))
        }
    }
}

@Composable
private fun StatusLine(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            label,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(value, fontWeight = FontWeight.Medium)
    }
}

/**
 * Uses binary units with Italian decimal commas. For example, 1023 gives "1023 B", 1536 gives "1,5
 * KB" and 5242880 gives "5,0 MB". There is no GB step, so 3 GiB shows as "3072,0 MB", and negative
 * values fall into the byte branch.
 */
private fun formatBytes(value: Long): String = when {
    value < 1024 -> "$value B"
    value < 1024 * 1024 -> String.format(Locale.ITALY, "%.1f KB", value / 1024.0)
    else -> String.format(Locale.ITALY, "%.1f MB", value / (1024.0 * 1024.0))
}
