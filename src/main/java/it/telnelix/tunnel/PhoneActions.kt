/*
 * Immutable state snapshot with busy flag, message, start request, server URL and pairing input;
 * toString masks the input.
 */
package it.telnelix.tunnel

data class PhoneActions(
    val busy: Boolean = false,
    val message: String? = null,
    val needsStart: Boolean = false,
    val serverUrl: String = "https://relay.example",
    val pairingInput: String = ""
) { override fun toString() = "PhoneActions(busy=$busy, needsStart=$needsStart, pairingInput=<redacted>)" }
