/*
 * Drives the real pairing screen under Robolectric against the loopback servers, through three
 * entries: a typed code with a typed server address, a share link typed in then a deep link pasted
 * from the clipboard, and a deep link that launches the activity. Every path ends in enroll(),
 * which presses the pair button and checks the screen, the stored config and the start intent sent
 * to TunnelService. The servers start when each test instance is built and close after the
 * activity in closeAll.
 */
package it.telnelix.tunnel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import it.telnelix.tunnel.config.ConfigStore
import it.telnelix.tunnel.service.TunnelService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Each test runs on a 400 by 1400 dp screen, with the panel, relay and exit-IP servers from
 * startStandIns on loopback.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class PairingTest {
    /**
     * The application that the activity, the ConfigStore and the shadow checks in enroll() all
     * share.
     */
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Started as a field, so each test method gets fresh servers and a fresh exit-IP property;
     * closeAll shuts them.
     */
    private val standIns = startStandIns()

    @Before
    fun setUp() = prepareScreen(app)

    /**
     * Every test must assign this before it ends, since closeAll reads it and an unset lateinit
     * would throw there.
     */
    private lateinit var screen: ActivityScenario<MainActivity>

    /**
     * Closes the activity before the servers it may still be talking to.
     */
    @After
    fun closeAll() {
        screen.close()
        standIns.close()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The consent checkbox, found by its content description; enroll() then expects the stored
     * config to be unattended.
     */
    private fun consent() =
        compose.onNodeWithContentDescription("Consento la disponibilità continua e l’avvio automatico").performClick()

    /**
     * The shared ending: the success text and the device name given to issueCode must both appear,
     * the stored config must be enrolled and unattended with the servers' origin, and the start
     * intent must carry ACTION_START. nextStartedService takes that intent off the shadow's queue.
     */
    private fun enroll(deviceName: String) {
        compose.onNodeWithText("Associa il telefono").performClick()
        compose.awaitText("Telefono associato")
        compose.awaitText(deviceName)
        val stored = ConfigStore(app).load()
        assertTrue(stored.enrolled && stored.unattended)
        assertEquals(standIns.serverUrl, stored.serverUrl)
        assertEquals(TunnelService.ACTION_START, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun pairsByTypedCodeAndServerAddress() {
        // The name passed here is what the panel returns, so enroll() can wait for it on screen.
        val code = standIns.issueCode("Telefono di Anna")
        screen = ActivityScenario.launch(MainActivity::class.java)
        // Nine characters after the dash, one short of the format, so pressing pair shows the
        // length hint instead of pairing.
        compose.onNodeWithText("Pannello Telnelix").performTextInput("ABCDE-FG23")
        // Replacing, not appending, so whatever the address field held before is overwritten.
        compose.onNodeWithText("Indirizzo Telnelix").performTextReplacement(standIns.serverUrl)
        consent()
        compose.onNodeWithText("Associa il telefono").performClick()
        compose.awaitText("Inserisci il codice di 10 caratteri")
        // Only the code field changes; the address and the consent from the failed try are kept.
        compose.onNodeWithText("Pannello Telnelix").performTextReplacement(code)
        enroll("Telefono di Anna")
    }

    @Test
    fun pairsByAPastedLinkTypedOrFromTheClipboard() {
        screen = ActivityScenario.launch(MainActivity::class.java)
        // A share link in the form origin/#pair=code fills the address field by itself; the code
        // issued here is never used for pairing.
        compose.onNodeWithText("Pannello Telnelix").performTextInput("${standIns.serverUrl}/#pair=${standIns.issueCode()}")
        compose.awaitText("Link pronto")
        compose.onNodeWithText("Indirizzo Telnelix").assertTextContains(standIns.serverUrl)
        // A second code, for a named device, so the pasted link has to replace the first code.
        val code = standIns.issueCode("Telefono di Bruno")
        val link = pairingLink(standIns, code)
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("link", link))
        compose.onNodeWithText("Incolla dagli appunti").performClick()
        // The pasted deep link must replace the code in the field.
        compose.onNodeWithText("Pannello Telnelix").assertTextContains(code)
        consent()
        enroll("Telefono di Bruno")
    }

    @Test
    fun pairsFromADeepLinkThatOpensTheApp() {
        val code = standIns.issueCode("Telefono di Carla")
        val link = pairingLink(standIns, code)
        // The ACTION_VIEW intent is limited to the app's package, so MainActivity is resolved from
        // the link and fills both fields before any input.
        screen = ActivityScenario.launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.packageName))
        compose.awaitText("Link pronto")
        compose.onNodeWithText("Pannello Telnelix").assertTextContains(code)
        consent()
        enroll("Telefono di Carla")
    }
}
