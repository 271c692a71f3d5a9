/*
 * Accepts only strictly written IPv4 dotted quads or IPv6 literals. InetAddress.getByName is
 * therefore only handed text made of digits, hex letters, colons and dots.
 */
package it.telnelix.tunnel.network

import java.net.Inet6Address
import java.net.InetAddress

object IpAddressValidator {
    private val ipv4 = Regex("""(?:25[0-5]|2[0-4]\d|1\d{2}|[1-9]?\d)""" +
        """(?:\.(?:25[0-5]|2[0-4]\d|1\d{2}|[1-9]?\d)){3}""")
    private val ipv6Chars = Regex("[0-9A-Fa-f:.]+")

    fun isValidLiteral(value: String): Boolean {
        // Text with leading or trailing whitespace is rejected rather than trimmed.
        if (value.isEmpty() || value != value.trim()) return false
        if (ipv4.matches(value)) {
            return value.split('.').none { it.length != 1 && it.first() == '0' }
        }
        if (!value.contains(':') || !ipv6Chars.matches(value)) return false
        return runCatching { InetAddress.getByName(value) is Inet6Address }
            .getOrDefault(false)
    }

    fun parse(value: String): InetAddress? {
        if (!isValidLiteral(value)) return null
        return runCatching { InetAddress.getByName(value) }.getOrNull()
    }
}
