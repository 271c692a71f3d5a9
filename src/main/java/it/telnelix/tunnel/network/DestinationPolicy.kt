/*
 * Decides whether a destination may be reached. Only ports 80 and 443 are allowed. Addresses must
 * not be wildcard, loopback, link-local, site-local, multicast, CGNAT, unique-local or
 * IPv4-compatible IPv6. contextFrom turns a network's LinkProperties into a DestinationContext,
 * which isPublic uses for two things: it unwraps NAT64 IPv6 addresses to their IPv4 target, and it
 * rejects addresses inside on-link IPv6 routes. requirePublicAddresses runs isPublic on every
 * resolved address and throws DestinationRejectedException on the first failure.
 */
package it.telnelix.tunnel.network

import android.net.LinkProperties
import android.os.Build
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

object DestinationPolicy {
    private val allowedPorts = setOf(80, 443)
    /**
     * 64:ff9b::/96, given as a literal so getByName parses it without a DNS lookup.
     */
    private val WELL_KNOWN_NAT64 =
        NetworkPrefix(
            InetAddress.getByName("64:ff9b::").address,
            96,
        )

    fun requireAllowedPort(port: Int) {
        if (port !in allowedPorts) {
            throw DestinationRejectedException("Sono consentite solo le porte web 80 e 443")
        }
    }

    fun requirePublicAddresses(
        addresses: Array<InetAddress>,
        context: DestinationContext = DestinationContext(),
    ) {
        if (addresses.isEmpty()) {
            throw DestinationRejectedException("Il DNS non ha restituito indirizzi")
        }
        // A single non-public address rejects the whole set, so a name resolving to both public
        // and private addresses fails.
        if (addresses.any { !isPublic(it, context) }) {
            throw DestinationRejectedException("Indirizzo locale o privato non consentito")
        }
    }

    fun isPublic(
        address: InetAddress,
        context: DestinationContext = DestinationContext(),
    ): Boolean {
        if (
            address.isAnyLocalAddress ||
            address.isLoopbackAddress ||
            address.isLinkLocalAddress ||
            address.isSiteLocalAddress ||
            address.isMulticastAddress
        ) {
            return false
        }
        val bytes = address.address
        return when (address) {
            is Inet4Address -> {
                // CGNAT is private infrastructure and is not covered by isSiteLocalAddress.
                !isCarrierGradeNat(bytes)
            }
            is Inet6Address -> {
                val embeddedIpv4 = embeddedNat64Address(address, context.nat64Prefix)
                // The on-link test rejects addresses on a local IPv6 link even when they are
                // globally routable.
                !isUniqueLocalV6(bytes) &&
                    !address.isIPv4CompatibleAddress &&
                    (embeddedIpv4 == null || isPublic(embeddedIpv4)) &&
                    context.onLinkIpv6Prefixes.none { it.contains(address) }
            }
            else -> false
        }
    }

    fun contextFrom(
        linkProperties: LinkProperties?,
        includeOnLinkRoutes: Boolean,
    ): DestinationContext {
        if (linkProperties == null) return DestinationContext()
        val nat64Prefix =
            if (Build.VERSION.SDK_INT >= 30) {
                linkProperties.nat64Prefix?.let {
                    NetworkPrefix(it.address.address, it.prefixLength)
                }
            } else {
                null
            }
        // Built only when includeOnLinkRoutes is true. Prefixes that sameNetwork matches to either
        // NAT64 prefix are dropped, so NAT64 addresses are judged by their embedded IPv4 instead.
        val onLinkIpv6 =
            if (includeOnLinkRoutes) {
                // A route counts as on-link only if it has no gateway or a wildcard gateway and is
                // not the default route.
                linkProperties.routes
                    .asSequence()
                    .filter { route ->
                        val gateway = route.gateway
                        (gateway == null || gateway.isAnyLocalAddress) && !route.isDefaultRoute
                    }.mapNotNull { route ->
                        val destination = route.destination
                        val address = destination.address as? Inet6Address ?: return@mapNotNull null
                        // IPv6 routes shorter than /64 are ignored; a /48 route adds nothing.
                        if (destination.prefixLength < 64) {
                            null
                        } else {
                            NetworkPrefix(address.address, destination.prefixLength)
                        }
                    }
                    .filterNot {
                        (nat64Prefix != null && it.sameNetwork(nat64Prefix)) ||
                            it.sameNetwork(WELL_KNOWN_NAT64)
                    }
                    .toList()
            } else {
                emptyList()
            }
        return DestinationContext(nat64Prefix, onLinkIpv6)
    }

    private fun isCarrierGradeNat(bytes: ByteArray): Boolean {
        val first = bytes[0].toInt() and 0xff
        val second = bytes[1].toInt() and 0xff
        return first == 100 && second in 64..127
    }

    /**
     * fc00::/7; masking with 0xfe clears the low bit, so both fc and fd first bytes match.
     */
    private fun isUniqueLocalV6(bytes: ByteArray): Boolean = (bytes[0].toInt() and 0xfe) == 0xfc

    private fun embeddedNat64Address(
        address: Inet6Address,
        activePrefix: NetworkPrefix?,
    ): Inet4Address? {
        val bytes = address.address
        // The active prefix is used only if it is a /96 containing the address; otherwise the
        // well-known prefix is tried, and null means no NAT64 mapping.
        val prefix =
            activePrefix
                ?.takeIf { it.prefixLength == 96 && it.contains(address) }
                ?: WELL_KNOWN_NAT64.takeIf { it.contains(address) }
                ?: return null
        if (prefix.prefixLength != 96) return null
        // In a /96 mapping, bytes 12 to 15 hold the IPv4 address.
        return InetAddress.getByAddress(bytes.copyOfRange(12, 16)) as Inet4Address
    }
}
