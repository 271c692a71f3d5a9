package it.telnelix.tunnel.config

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PairingRulesTest {
    @Test
    fun codesInTheShownFormatAreAcceptedAndOthersRefused() {
        // Surrounding spaces are trimmed, and a bare code comes back paired with that fixed
        // origin.
        assertEquals(PairingDetails("https://panel.example", "ABCDE-FG234"), PairingLink.parseInput(" ABCDE-FG234 "))
        // Refused in turn: no dash, too short, too long, lowercase, a letter I, a digit 0.
        listOf("ABCDEFG234", "ABCDE-FG23", "ABCDE-FG2345", "abcde-fg234", "ABCDE-FG2I4", "ABCDE-FG204").forEach {
            assertThrows(it, IllegalArgumentException::class.java) { PairingLink.parseInput(it) }
        }
    }

    @Test
    fun sharedAndDeepLinksGiveTheServerAndTheCode() {
        val expected = PairingDetails("https://panel.example:8443", "ABCDE-FG234")
        // The host is lowercased and the port kept; a path of "/" before the fragment is allowed.
        assertEquals(expected, PairingLink.parseLink("https://Panel.example:8443/#pair=ABCDE-FG234"))
        // The server parameter is percent-decoded.
        assertEquals(expected, PairingLink.parseLink("telnelix://pair?server=https%3A%2F%2Fpanel.example%3A8443&code=ABCDE-FG234"))
        // Parameter order does not matter and a trailing slash on the server is dropped.
        assertEquals(expected, PairingLink.parseDeepLink("telnelix://pair?code=ABCDE-FG234&server=https://panel.example:8443/"))
        // Refused in turn: plain http, a query before the fragment, user info, a host other than
        // pair, an extra parameter, and an http server inside a deep link.
        listOf(
            "http://panel.example/#pair=ABCDE-FG234",
            "https://panel.example/?x=1#pair=ABCDE-FG234",
            "https://user@panel.example/#pair=ABCDE-FG234",
            "telnelix://other?server=https%3A%2F%2Fpanel.example&code=ABCDE-FG234",
            "telnelix://pair?server=https%3A%2F%2Fpanel.example&code=ABCDE-FG234&extra=1",
            "telnelix://pair?server=http%3A%2F%2Fpanel.example&code=ABCDE-FG234",
        ).forEach { assertThrows(it, IllegalArgumentException::class.java) { PairingLink.parseLink(it) } }
        // parseDeepLink accepts only the telnelix form, not a share link.
        assertThrows(IllegalArgumentException::class.java) { PairingLink.parseDeepLink("https://panel.example/#pair=ABCDE-FG234") }
    }

    @Test
    fun aRelayMustBeWebSocketOnThePanelsOwnOrigin() {
        // The host is compared without case; the path may be empty or /v1/connect.
        ServerAddress.validateRelay("https://panel.example", "wss://panel.example/v1/connect")
        ServerAddress.validateRelay("https://panel.example:8443", "wss://PANEL.example:8443")
        // ws on an http origin passes only with allowInsecure.
        ServerAddress.validateRelay("http://localhost:8080", "ws://localhost:8080/v1/connect", allowInsecure = true)
        // Refused in turn: another host, another port, an https scheme, another path.
        listOf("wss://relay.example/v1/connect", "wss://panel.example:444/v1/connect", "https://panel.example/v1/connect", "wss://panel.example/other")
            .forEach { assertThrows(it, Exception::class.java) { ServerAddress.validateRelay("https://panel.example", it) } }
        assertThrows(Exception::class.java) { ServerAddress.validateRelay("http://panel.example", "ws://panel.example", allowInsecure = false) }
    }
}
