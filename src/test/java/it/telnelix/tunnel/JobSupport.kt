package it.telnelix.tunnel

import android.Manifest
import android.app.Application
import android.os.Looper
import java.net.URLEncoder
import java.time.Duration
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import it.telnelix.stubs.StandInServers
import org.robolectric.Shadows.shadowOf

/** The stand-ins on loopback, with the exit-IP lookup pointed at them. */
fun startStandIns(): StandInServers =
    StandInServers().start().also { System.setProperty("telnelix.exitIpUrl", it.exitIpUrl) }

fun ComposeTestRule.awaitText(text: String, timeoutMs: Long = 15_000) = try {
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) { throw AssertionError(onRoot().printToString(), e) }

/** The panel stand-in's telnelix://pair link for a code that it issued. */
fun pairingLink(standIns: StandInServers, code: String) =
    "telnelix://pair?server=${URLEncoder.encode(standIns.serverUrl, "UTF-8")}&code=$code"

/**
 * Before the screen is shown: notifications allowed and touch mode, as on a phone. Robolectric also
 * gives each test a new Application, while AndroidX keeps the first in its static
 * AndroidViewModelFactory (a real process has only one): forget it, so view models get this test's.
 */
fun prepareScreen(app: Application) {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
}

/**
 * Runs the main looper, where the service's coroutines and timers live, until the condition holds;
 * its clock runs ten times faster than the wall clock, so the heartbeat's 30 s pass in 3 s.
 */
fun awaitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Still waiting after $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}
