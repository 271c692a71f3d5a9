package it.telnelix.tunnel.protocol

import java.net.ProtocolException

/** Frame type code contract. */
enum class FrameType(
    /** Unsigned wire type code carried by the header. */
    val code: Int,
) {
    /**
     * Codes travel as one unsigned header byte; fromCode rejects any unlisted value, including 0.
     */
    OPEN(1),
    OPEN_OK(2),
    OPEN_ERR(3),
    DATA(4),
    FIN(5),
    RST(6),
    PING(7),
    PONG(8);

    companion object {
        /** Decodes an unsigned wire type code into a known frame type. */
        fun fromCode(code: Int): FrameType =
            entries.firstOrNull { it.code == code }
                ?: throw ProtocolException("Unknown frame type: $code")
    }
}
