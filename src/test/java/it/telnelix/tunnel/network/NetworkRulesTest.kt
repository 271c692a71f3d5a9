/*
 * Checks the network rules: which ports and addresses DestinationPolicy lets the relay reach, how
 * a network's NAT64 prefix and on-link routes turn addresses local, which IP literals
 * IpAddressValidator accepts, and how RelayEndpoints builds the WebSocket address from a
 * TunnelConfig. It runs under Robolectric because it builds android.net LinkProperties, IpPrefix
 * and RouteInfo.
 */
package it.telnelix.tunnel.network

import android.net.IpPrefix
import android.net.LinkProperties
import android.net.RouteInfo
import it.telnelix.tunnel.config.TunnelConfig
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkRulesTest {
    /**
     * Only IP literals are passed in, so no DNS lookup is made.
     */
    private fun address(value: String) = InetAddress.getByName(value)

    @Test
    fun onlyWebPortsAndPublicAddressesAreAllowed() {
        // 80 and 443 are the only ports shown passing; 22 is refused.
        DestinationPolicy.requireAllowedPort(80)
        DestinationPolicy.requireAllowedPort(443)
        assertThrows(DestinationRejectedException::class.java) { DestinationPolicy.requireAllowedPort(22) }
        listOf("203.0.113.10", "8.8.8.8", "2001:4860::8888", "64:ff9b::808:808").forEach {
            assertTrue(it, DestinationPolicy.isPublic(address(it)))
        }
        listOf(
            "0.0.0.0", "127.0.0.1", "10.1.2.3", "172.16.0.1", "192.168.1.1", "169.254.1.1", "224.0.0.1",
            "100.64.0.1", "100.127.255.255", "::1", "fe80::1", "fc00::1", "fd12::1", "::10.0.0.1", "64:ff9b::a00:1",
        ).forEach { assertFalse(it, DestinationPolicy.isPublic(address(it))) }
        assertTrue(DestinationPolicy.isPublic(address("100.128.0.1")))
        // One private address among the resolved ones refuses the whole set.
        assertThrows(DestinationRejectedException::class.java) {
            DestinationPolicy.requirePublicAddresses(arrayOf(address("8.8.8.8"), address("10.0.0.1")))
        }
        // A name that resolves to nothing is refused rather than let through.
        assertThrows(DestinationRejectedException::class.java) { DestinationPolicy.requirePublicAddresses(emptyArray()) }
    }

    @Test
    fun theNetworksNat64PrefixAndOnLinkRoutesCountAsLocal() {
        // The NAT64 prefix is also routed, and the default route has a gateway, so it must not
        // make every address on-link.
        val link = LinkProperties().apply {
            nat64Prefix = IpPrefix("2001:db8:64::/96")
            addRoute(RouteInfo(IpPrefix("2001:db8:1::/64"), null, null))
            addRoute(RouteInfo(IpPrefix("2001:db8:64::/96"), null, null))
            addRoute(RouteInfo(IpPrefix("::/0"), address("fe80::1"), null))
        }
        // With on-link routes counted, addresses in 2001:db8:1::/64 are local.
        val context = DestinationPolicy.contextFrom(link, includeOnLinkRoutes = true)
        assertFalse(DestinationPolicy.isPublic(address("2001:db8:1::5"), context))
        assertFalse(DestinationPolicy.isPublic(address("2001:db8:64::a00:1"), context))
        assertTrue(DestinationPolicy.isPublic(address("2001:db8:64::808:808"), context))
        // Without on-link routes, as for traffic through a VPN, the same /64 address counts as
        // public.
        val viaVpn = DestinationPolicy.contextFrom(link, includeOnLinkRoutes = false)
        assertTrue(DestinationPolicy.isPublic(address("2001:db8:1::5"), viaVpn))
        // No link properties give the empty default context.
        assertEquals(DestinationContext(), DestinationPolicy.contextFrom(null, includeOnLinkRoutes = true))
    }

    @Test
    fun ipLiteralsHaveOneSpellingAndNoNames() {
        // Refused in turn: empty, a leading space, a leading zero, an octet over 255, three
        // octets, host names, a non-hex group, too few groups.
        listOf("203.0.113.7", "0.0.0.0", "2001:db8::1").forEach { assertTrue(it, IpAddressValidator.isValidLiteral(it)) }
        listOf("", " 1.2.3.4", "01.2.3.4", "256.1.1.1", "1.2.3", "localhost", "example.com", "2001:db8::g", "1:2").forEach {
            assertFalse(it, IpAddressValidator.isValidLiteral(it))
        }
        // parse also gives null for a leading zero in the last octet, not a reading of it.
        assertNull(IpAddressValidator.parse("1.2.3.04"))
    }

    @Test
    fun relayEndpointsMapWebSocketSchemesAndNameTheDevice() {
        // Positional arguments: relay address, device id and a 32-character token, which is
        // accepted.
        val config = TunnelConfig("wss://panel.example:8443/", "phone-1", "t".repeat(32))
        // wss becomes https, the trailing slash gives way to /v1/connect, and role and deviceId
        // become the query.
        assertEquals(
            "https://panel.example:8443/v1/connect?role=android&deviceId=phone-1",
            RelayEndpoints.from(config).websocket.toString(),
        )
        // ws becomes http, a given path is kept, and its query is replaced.
        assertEquals(
            "http://localhost/custom?role=android&deviceId=phone-1",
            RelayEndpoints.from(config.copy(relayUrl = "ws://localhost/custom?x=1")).websocket.toString(),
        )
        // An https relay is refused, as is a 5-character token.
        assertThrows(IllegalArgumentException::class.java) { RelayEndpoints.from(config.copy(relayUrl = "https://panel.example")) }
        assertThrows(IllegalArgumentException::class.java) { RelayEndpoints.from(config.copy(token = "short")) }
    }
}
