/*
 * Runs the real TunnelService and screen under Robolectric against the loopback panel and relay,
 * covering the panel's pause, resume and VPN switches, streams from the PC side, the exit IP,
 * revocation, continuous availability and restarts. Each test enrolls over ControlApi and saves
 * the config as the screen would, then builds the service from a start intent and waits on
 * TunnelState while awaitUntil runs the main looper. The service and activity are optional fields,
 * so tearDown closes only what a test made, before the servers.
 */
package it.telnelix.tunnel.service

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import it.telnelix.tunnel.MainActivity
import it.telnelix.tunnel.awaitText
import it.telnelix.tunnel.awaitUntil
import it.telnelix.tunnel.config.ConfigStore
import it.telnelix.tunnel.config.TunnelConfig
import it.telnelix.tunnel.prepareScreen
import it.telnelix.tunnel.network.ControlApi
import it.telnelix.tunnel.startStandIns
import java.net.Socket
import java.net.NetworkInterface
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class TunnelServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Started per test instance; also points the exit-IP lookup at loopback, which
     * theExitIpIsShownAndSentWithTheNextHeartbeat relies on.
     */
    private val standIns = startStandIns()
    private val store = ConfigStore(app)
    /**
     * Null until start() is called; tearDown destroys it only then.
     */
    private var service: ServiceController<TunnelService>? = null
    private var screen: ActivityScenario<MainActivity>? = null

    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        prepareScreen(app)
    }

    /**
     * Activity first, then the service, then the servers they talk to.
     */
    @After
    fun tearDown() {
        screen?.close()
        service?.destroy()
        standIns.close()
    }

    /** A phone paired with the panel stand-in, as the screen stores it. */
    private fun enroll(unattended: Boolean = true): TunnelConfig {
        // Robolectric's default active network, used to reach the loopback panel.
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetwork!!
        // Only unattended is changed from what the panel returned before saving.
        return ControlApi.enroll(network, standIns.serverUrl, standIns.issueCode()).copy(unattended = unattended).also(store::save)
    }

    private fun showScreen() {
        screen = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Builds the service from the intent that the screen or the receiver sent, as Android would. */
    private fun start(intent: Intent = Intent(app, TunnelService::class.java).setAction(TunnelService.ACTION_START)): TunnelService {
        // create() then one start command with flags 0 and start id 1, as the system would deliver
        // it.
        service = Robolectric.buildService(TunnelService::class.java, intent).create().startCommand(0, 1)
        return service!!.get()
    }

    /**
     * TunnelState is read from outside the service, so the wait works whichever service instance
     * set it.
     */
    private fun awaitPhase(phase: TunnelPhase) = awaitUntil { TunnelState.value.value.phase == phase }

    @Test
    fun startHeartbeatsAndFollowsThePanelsPolicy() {
        val id = enroll().deviceId
        showScreen()
        // The service must post its foreground notification on start.
        assertNotNull(shadowOf(start()).lastForegroundNotification)
        awaitPhase(TunnelPhase.CONNECTED)
        awaitUntil { standIns.relayConnected(id) }
        compose.awaitText("Disponibile")
        // The first heartbeat already carries the app version.
        assertEquals("0.2.1", standIns.heartbeats(id).first().getString("appVersion"))

        // Pausing on the panel must reach the phone through the heartbeat, show the pause on
        // screen and close the relay link.
        standIns.pause(id)
        awaitPhase(TunnelPhase.PAUSED)
        compose.awaitText("In pausa")
        awaitUntil { !standIns.relayConnected(id) }

        standIns.resume(id)
        awaitPhase(TunnelPhase.CONNECTED)
        awaitUntil { standIns.relayConnected(id) }

        // The switch must be saved through the heartbeat, and the service must wait for a VPN,
        // dropping the relay, since the test has none.
        standIns.requireVpn(id, true)
        awaitUntil { TunnelState.value.value.detail == "In attesa della VPN richiesta dal pannello…" }
        assertTrue(store.load().requireVpn)
        awaitUntil { !standIns.relayConnected(id) }
    }

    @Test
    fun relayStreamsReachOnlyWebPortsAtPublicAddresses() {
        val id = enroll().deviceId
        showScreen()
        start()
        awaitPhase(TunnelPhase.CONNECTED)
        awaitUntil { standIns.relayConnected(id) }
        // The relay echoes the ping bytes back.
        assertArrayEquals(byteArrayOf(1, 2, 3), standIns.ping(byteArrayOf(1, 2, 3)))

        // A host interface set up outside the JVM by test.sh; without it the outbound connection
        // cannot be made.
        assertNotNull("The test host is missing: run the tests with test.sh", NetworkInterface.getByName("telnelix0"))
        // An allowed port at an address the policy counts as public gets a 200 CONNECT answer.
        assertTrue(pcConnect("203.0.113.10:80").startsWith("HTTP/1.1 200"))
        // Traffic counted both ways and the stream closed once pcConnect returned.
        awaitUntil { TunnelState.value.value.let { it.bytesFromPc > 0 && it.bytesToPc > 0 && it.activeStreams == 0 } }
        val state = TunnelState.value.value
        // The screen shows the sum of both counters, in bytes.
        compose.awaitText("${state.bytesFromPc + state.bytesToPc} B")

        // Loopback and port 22 are refused with their own messages, returned in the answer body.
        assertTrue(pcConnect("127.0.0.1:80").contains("Indirizzo locale o privato non consentito"))
        assertTrue(pcConnect("203.0.113.10:22").contains("Sono consentite solo le porte web 80 e 443"))
    }

    /** The PC's side: a CONNECT through the relay and, once open, a HEAD request and its whole answer. */
    private fun pcConnect(target: String): String = Socket("127.0.0.1", standIns.pcPort).use { pc ->
        pc.soTimeout = 15_000
        // Host repeats the target, as CONNECT requests carry it.
        pc.getOutputStream().write("CONNECT $target HTTP/1.1\r\nHost: $target\r\n\r\n".toByteArray())
        val input = pc.getInputStream()
        val head = StringBuilder()
        // Reads one byte at a time so nothing past the blank line is consumed; end of stream stops
        // the loop.
        while (!head.endsWith("\r\n\r\n")) head.append(input.read().takeIf { it >= 0 }?.toChar() ?: break)
        // A refusal returns its status line and body together so callers can search the message.
        if (!head.startsWith("HTTP/1.1 200")) return head.toString() + String(input.readBytes())
        pc.getOutputStream().write("HEAD / HTTP/1.0\r\n\r\n".toByteArray())
        // Closing the output side tells the far end the request is complete, so readBytes below
        // can reach end of stream.
        pc.shutdownOutput()
        val answer = String(input.readBytes())
        assertTrue(answer, answer.startsWith("HTTP/1.0 200"))
        head.toString()
    }

    @Test
    fun theExitIpIsShownAndSentWithTheNextHeartbeat() {
        val id = enroll().deviceId
        showScreen()
        start()
        awaitPhase(TunnelPhase.CONNECTED)
        awaitUntil { TunnelState.value.value.exitIp == "127.0.0.1" }
        compose.awaitText("127.0.0.1")
        // Reported in a later heartbeat, not the one before the lookup.
        awaitUntil { standIns.heartbeats(id).any { it.getString("exitIp") == "127.0.0.1" } }
    }

    @Test
    fun revocationClearsTheEnrollmentStopsTheServiceAndShowsPairing() {
        val id = enroll().deviceId
        showScreen()
        val running = start()
        awaitPhase(TunnelPhase.CONNECTED)
        // Revocation must clear the stored enrollment, stop the service by itself and send the
        // screen back to pairing, which has the paste button.
        standIns.revoke(id)
        awaitPhase(TunnelPhase.STOPPED)
        assertFalse(store.load().enrolled)
        assertTrue(shadowOf(running).isStoppedBySelf)
        compose.awaitText("Incolla dagli appunti")
    }

    @Test
    fun continuousAvailabilityKeepsTheTunnelAndRestoresIt() {
        // Saved without continuous availability.
        enroll(unattended = false)
        showScreen()
        val unattended = start()
        awaitPhase(TunnelPhase.CONNECTED)
        // Called directly, as when the user swipes the app away; without unattended the tunnel
        // stops at once.
        unattended.onTaskRemoved(null)
        assertEquals(TunnelPhase.STOPPED, TunnelState.value.value.phase)
        assertTrue(shadowOf(unattended).isStoppedBySelf)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Idling the main looper delivers the broadcast; the receiver then starts nothing.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)

        compose.onNodeWithContentDescription("Consento la disponibilità continua e l’avvio automatico").performClick()
        compose.onNodeWithText("Abilita disponibilità continua").performClick()
        compose.awaitText("Disponibilità continua attiva")
        // The start intent the screen sent after enabling is the one the service is built from.
        val kept = start(shadowOf(app).nextStartedService)
        awaitPhase(TunnelPhase.CONNECTED)
        // With continuous availability the tunnel survives the task being removed.
        kept.onTaskRemoved(null)
        assertEquals(TunnelPhase.CONNECTED, TunnelState.value.value.phase)
        // Boot and package replacement must each ask the service to restore, not plainly start.
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            app.sendBroadcast(Intent(action))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(TunnelService.ACTION_RESTORE, shadowOf(app).nextStartedService.action)
        }
    }

    @Test
    fun riconnettiRestartsAStoppedTunnelAndSettingsOpenTheAppsDetails() {
        enroll()
        showScreen()
        // Sends a start intent without the test calling start first; it is then built from that
        // intent.
        compose.onNodeWithText("Riconnetti").performClick()
        start(shadowOf(app).nextStartedService)
        awaitPhase(TunnelPhase.CONNECTED)
        // Opens the system's details page for this package.
        compose.onNodeWithText("Gestisci Telnelix dalle impostazioni").performClick()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
    }
}
