package it.telnelix.tunnel.protocol

/**
 * Logical V1 tunnel frame.
 * PING and PONG must use stream id 0,
 * while all stream frames must use a non-zero uint32 identifier.
 */
data class TunnelFrame(
    /** Operation represented by the integer wire type code. */
    val type: FrameType,
    /** Unsigned 32-bit stream identifier stored in a Kotlin Long. */
    val streamId: Long,
    /** Binary payload whose interpretation depends on [type]. */
    val payload: ByteArray = ByteArray(0),
)
