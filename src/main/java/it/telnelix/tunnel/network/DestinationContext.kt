/*
 * Carries the NAT64 and on-link IPv6 prefixes that isPublic checks addresses against.
 */
package it.telnelix.tunnel.network

data class DestinationContext(
    val nat64Prefix: NetworkPrefix? = null,
    val onLinkIpv6Prefixes: List<NetworkPrefix> = emptyList(),
)
