/*
 * Thrown when a port or address fails the policy; as a SecurityException, it is unchecked.
 */
package it.telnelix.tunnel.network

class DestinationRejectedException(message: String) : SecurityException(message)
