package it.telnelix.tunnel

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import it.telnelix.stubs.StandInServers

/** The stand-ins on loopback, with the exit-IP lookup pointed at them. */
fun startStandIns(): StandInServers =
    StandInServers().start().also { System.setProperty("telnelix.exitIpUrl", it.exitIpUrl) }

fun ComposeTestRule.awaitText(text: String, timeoutMs: Long = 15_000) = try {
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) { throw AssertionError(onRoot().printToString(), e) }

/**
 * Robolectric gives each test a new Application, while AndroidX keeps the first in its static
 * AndroidViewModelFactory (a real process has only one): forget it, so view models get this test's.
 */
fun forgetStaleApplication() =
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
