/*
 * Holds pairing state in a StateFlow and drives enrollment of the phone. Every mutating entry
 * point re-reads ConfigStore and does nothing while busy or already enrolled. enroll parses the
 * input, calls ControlApi.enroll on IO over the active network, saves the result, then replaces
 * the state with needsStart set, which consumeStart clears.
 */
package it.telnelix.tunnel

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import it.telnelix.tunnel.config.ConfigStore
import it.telnelix.tunnel.config.PairingDetails
import it.telnelix.tunnel.config.PairingLink
import it.telnelix.tunnel.network.ControlApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class PhoneViewModel(application: Application) : AndroidViewModel(application) {
    private val store = ConfigStore(application)
    /**
     * Falls back to the default server when the stored URL is blank.
     */
    private val mutable = MutableStateFlow(PhoneActions(serverUrl = store.load().serverUrl.ifBlank { "https://relay.example" }))
    val actions: StateFlow<PhoneActions> = mutable.asStateFlow()

    fun enroll(unattended: Boolean) {
        if (mutable.value.busy || store.load().enrolled) return
        // Without consent no request is made; only the message changes.
        if (!unattended) { message("Per associare il telefono, conferma il consenso alla disponibilità continua."); return }
        val parsed = try { PairingLink.parseInput(mutable.value.pairingInput, mutable.value.serverUrl) } catch (error: IllegalArgumentException) { message(error.message); return }
        // Setting busy before launching makes a second enroll call return at the early check.
        mutable.update { it.copy(busy = true, message = null, serverUrl = parsed.serverUrl) }
        viewModelScope.launch {
            // A missing network throws IllegalStateException via error(), handled by the generic
            // catch below; success replaces the whole state, clearing busy and pairingInput, while
            // cancellation is rethrown rather than shown as a failure.
            try { val stored = withContext(Dispatchers.IO) { val active = network() ?: error("Collega il telefono a Internet e riprova"); ControlApi.enroll(active, parsed.serverUrl, parsed.code).copy(unattended = unattended) }; store.save(stored); mutable.value = PhoneActions(message = "Telefono associato", needsStart = true, serverUrl = parsed.serverUrl) }
            catch (error: CancellationException) { throw error }
            catch (error: Exception) { mutable.update { it.copy(busy = false, message = error.message ?: "Associazione non riuscita") } }
        }
    }
    /**
     * Caps the URL at 2048 characters.
     */
    fun editServer(value: String) { if (!mutable.value.busy && !store.load().enrolled) mutable.update { it.copy(serverUrl = value.take(2048), message = null) } }
    /**
     * Text containing ':' or '/' is tried as a full link and, if it parses, fills both server and
     * code; otherwise the text is kept as typed. Over 2048 characters the previous input stays and
     * only a message is set.
     */
    fun editPairingInput(value: String) { if (mutable.value.busy || store.load().enrolled) return; if (value.length > 2048) { message("Il testo è troppo lungo. Copia solo il link o il codice di associazione."); return }; val parsedLink = if (value.contains(":") || value.contains("/")) runCatching { PairingLink.parseLink(value) }.getOrNull() else null; if (parsedLink != null) prefill(parsedLink) else mutable.update { it.copy(pairingInput = value, message = null) } }
    /**
     * Deep-link parse errors become the shown message.
     */
    fun prefillFromIntent(value: String) { if (mutable.value.busy || store.load().enrolled) return; try { prefill(PairingLink.parseDeepLink(value)) } catch (error: IllegalArgumentException) { message(error.message) } }
    private fun prefill(parsed: PairingDetails) = mutable.update { it.copy(serverUrl = parsed.serverUrl, pairingInput = parsed.code, message = "Link pronto. Controlla il pannello, leggi il consenso e conferma l’associazione.") }
    fun consumeStart() = mutable.update { it.copy(needsStart = false) }
    fun message(value: String?) = mutable.update { it.copy(message = value) }
    /**
     * Null when the system reports no active network.
     */
    private fun network(): Network? = (getApplication<Application>().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetwork
}
