/*
 * Holds an address prefix as raw bytes plus a bit length, and tests membership by comparing whole
 * bytes, then masking the leading bits of the next byte.
 */
package it.telnelix.tunnel.network

import java.net.InetAddress

data class NetworkPrefix(
    val bytes: ByteArray,
    val prefixLength: Int
) {
    init {
        require(prefixLength in 0..bytes.size * 8)
    }

    fun contains(address: InetAddress): Boolean {
        val candidate = address.address
        // An IPv4 address never matches an IPv6 prefix, or the reverse.
        if (candidate.size != bytes.size) return false
        val fullBytes = prefixLength / 8
        val remainingBits = prefixLength % 8
        for (index in 0 until fullBytes) {
            if (bytes[index] != candidate[index]) return false
        }
        if (remainingBits == 0) return true
        // For prefixLength 20: fullBytes is 2, remainingBits is 4, and the mask is 0xF0.
        val mask = (0xFF shl (8 - remainingBits)) and 0xFF
        return bytes[fullBytes].toInt() and mask == candidate[fullBytes].toInt() and mask
    }

    fun sameNetwork(other: NetworkPrefix): Boolean =
        prefixLength == other.prefixLength && bytes.contentEquals(other.bytes)
}
