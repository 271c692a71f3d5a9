/*
 * Checks the binary framing: encode and decode must round-trip a frame at the edges of its ranges,
 * encode must refuse frames each type does not allow, and decode must refuse truncated, padded or
 * altered bytes. The OPEN request has its own pair, encodeOpen and decodeOpen, checked the same
 * way.
 */
package it.telnelix.tunnel.protocol

import java.net.ProtocolException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TunnelProtocolTest {
    @Test
    fun framesRoundTripWithTheirUnsignedStreamIdAndPayload() {
        // The largest unsigned 32-bit stream id with a payload of exactly MAX_DATA_BYTES, so both
        // limits are allowed.
        val frame = TunnelFrame(FrameType.DATA, 0xFFFF_FFFFL, ByteArray(TunnelProtocol.MAX_DATA_BYTES) { it.toByte() })
        val decoded = TunnelProtocol.decode(TunnelProtocol.encode(frame))
        assertEquals(frame.type to frame.streamId, decoded.type to decoded.streamId)
        assertArrayEquals(frame.payload, decoded.payload)
        // 65535 is the highest port, so it must survive the round trip.
        val open = OpenRequest("example.com", 65_535)
        assertEquals(open, TunnelProtocol.decodeOpen(TunnelProtocol.encodeOpen(open)))
    }

    @Test
    fun encodeRefusesFramesOutsideTheContract() {
        // Refused in turn: PING on a stream, DATA on stream 0, FIN with a payload, and PONG,
        // OPEN_ERR and DATA one byte over their limits.
        listOf(
            TunnelFrame(FrameType.PING, 1),
            TunnelFrame(FrameType.DATA, 0),
            TunnelFrame(FrameType.FIN, 1, byteArrayOf(1)),
            TunnelFrame(FrameType.PONG, 0, ByteArray(TunnelProtocol.MAX_HEARTBEAT_BYTES + 1)),
            TunnelFrame(FrameType.OPEN_ERR, 1, ByteArray(TunnelProtocol.MAX_ERROR_BYTES + 1)),
            TunnelFrame(FrameType.DATA, 1, ByteArray(TunnelProtocol.MAX_DATA_BYTES + 1)),
        ).forEach { assertThrows(it.toString(), ProtocolException::class.java) { TunnelProtocol.encode(it) } }
        // A stream id past 32 bits is a caller error, so it fails before any frame rule is
        // checked.
        assertThrows(IllegalArgumentException::class.java) { TunnelProtocol.encode(TunnelFrame(FrameType.DATA, 0x1_0000_0000L)) }
        // A 254-character host, and below a leading space, are refused before encoding.
        assertThrows(IllegalArgumentException::class.java) { TunnelProtocol.encodeOpen(OpenRequest("a".repeat(254), 80)) }
        assertThrows(IllegalArgumentException::class.java) { TunnelProtocol.encodeOpen(OpenRequest(" example.com", 80)) }
    }

    @Test
    fun decodeRefusesMalformedMessages() {
        // A valid DATA frame on stream 7 with two payload bytes, altered below one way at a time.
        val valid = TunnelProtocol.encode(TunnelFrame(FrameType.DATA, 7, byteArrayOf(1, 2)))
        // Refused in turn: cut to 9 bytes, one byte short, one byte extra, and a changed byte at
        // offset 0, 1 or 6.
        listOf(
            valid.copyOf(9),
            valid.copyOf(valid.size - 1),
            valid + 0,
            valid.copyOf().also { it[0] = 2 },
            valid.copyOf().also { it[1] = 9 },
            valid.copyOf().also { it[6] = 0x7F },
        ).forEach { assertThrows(ProtocolException::class.java) { TunnelProtocol.decode(it) } }
        // Each refused: zero in both leading bytes, a lone 0xC3 byte that is not valid UTF-8, a
        // NUL host byte, and no host bytes at all.
        listOf(byteArrayOf(0, 0, 'a'.code.toByte()), byteArrayOf(0, 80, 0xC3.toByte()), byteArrayOf(0, 80, 0), byteArrayOf(0, 80))
            .forEach { assertThrows(ProtocolException::class.java) { TunnelProtocol.decodeOpen(it) } }
    }
}
