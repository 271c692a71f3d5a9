package it.telnelix.tunnel.protocol

import java.net.ProtocolException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

/**
 * Synchronous binary codec for tunnel frames and OPEN target payloads.
 * Wire format:
 * ```
 * version:uint8 = 1
 * type:uint8
 * streamId:uint32 big-endian
 * payloadLength:uint32 big-endian
 * payload
 * ```
 * Thread-safe: yes. No coroutines or blocking IO are
 * involved; callers provide complete frames only.
 */
object TunnelProtocol {
    /** Supported and only V1 binary frame version. */
    const val VERSION: Int = 1

    /** Fixed byte length of a V1 frame header. */
    const val HEADER_SIZE: Int = 10

    /** Maximum payload size in bytes (64 KiB). */
    const val MAX_DATA_BYTES: Int = 64 * 1024

    /** Maximum byte length of OPEN_ERR payloads. */
    const val MAX_ERROR_BYTES: Int = 512

    /** Maximum opaque PING and PONG payload length in bytes. */
    const val MAX_HEARTBEAT_BYTES: Int = 32

    /** Maximum UTF-8 byte length of a hostname accepted in OPEN. */
    const val MAX_HOST_BYTES: Int = 253

    /**
     * Serializes and validates [frame] into one binary message.
     * @return A newly allocated complete frame with a big-endian header.
     * @throws IllegalArgumentException If the stream identifier is outside uint32.
     * @throws ProtocolException If the stream placement or payload violates the V1 contract.
     */
    fun encode(frame: TunnelFrame): ByteArray {
        validate(frame)
        // validate runs first, so toInt() only sees values in 0..0xFFFF_FFFF and keeps the low 32
        // bits, e.g. 0xFFFF_FFFF is written as FF FF FF FF.
        return ByteBuffer.allocate(HEADER_SIZE + frame.payload.size)
            .order(ByteOrder.BIG_ENDIAN)
            .put(VERSION.toByte())
            .put(frame.type.code.toByte())
            .putInt(frame.streamId.toInt())
            .putInt(frame.payload.size)
            .put(frame.payload)
            .array()
    }

    /**
     * Deserializes and validates one complete binary message.
     * @return A frame whose payload is a detached copy of the input bytes.
     * @throws ProtocolException If the version, type, length fields, placement,
     * truncation, trailing bytes, or payload schema violates V1.
     */
    fun decode(bytes: ByteArray): TunnelFrame {
        if (bytes.size < HEADER_SIZE) throw ProtocolException("Truncated frame header")
        val input = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
        val version = input.get().toInt() and 0xFF
        if (version != VERSION) throw ProtocolException("Unsupported protocol version: $version")
        val type = FrameType.fromCode(input.get().toInt() and 0xFF)
        // Masking restores the unsigned value: bytes FF FF FF FF read as -1 and become 4294967295.
        val streamId = input.int.toLong() and 0xFFFF_FFFFL
        val payloadLength = input.int
        // The uint32 length is read as a signed Int, so values above 0x7FFF_FFFF arrive negative;
        // the range check rejects them and oversized lengths before any allocation.
        if (payloadLength !in 0..MAX_DATA_BYTES) throw ProtocolException("Invalid payload length: $payloadLength")
        // Exact equality rejects both truncated payloads and trailing bytes, so one array must
        // hold exactly one frame.
        if (bytes.size != HEADER_SIZE + payloadLength) throw ProtocolException("Frame length does not match header")

        val payload = ByteArray(payloadLength)
        input.get(payload)
        // Per-type rules apply only after the header checks; the uint32 require cannot fail here
        // because the id was masked.
        return TunnelFrame(type, streamId, payload).also(::validate)
    }

    /**
     * Encodes the OPEN payload `port:uint16 big-endian + hostUtf8`.
     * @return A newly allocated target descriptor with the host copied as UTF-8.
     * @throws IllegalArgumentException If the port or hostname violates the V1
     * size limits, has surrounding whitespace, or embeds a NUL byte.
     */
    fun encodeOpen(request: OpenRequest): ByteArray {
        // Ports above 32767 become negative shorts but keep their bits; decodeOpen masks them
        // back, e.g. 65535 -> -1 -> 65535.
        require(request.port in 1..65_535) { "Invalid TCP port" }
        val hostBytes = request.host.toByteArray(StandardCharsets.UTF_8)
        // The limit counts UTF-8 bytes, not characters.
        require(hostBytes.isNotEmpty() && hostBytes.size <= MAX_HOST_BYTES) { "Invalid host length" }
        // Reject whitespace-wrapped hosts and embedded NUL characters.
        require(request.host == request.host.trim() && '\u0000' !in request.host) { "Invalid host" }
        return ByteBuffer.allocate(2 + hostBytes.size)
            .order(ByteOrder.BIG_ENDIAN)
            .putShort(request.port.toShort())
            .put(hostBytes)
            .array()
    }

    /**
     * Decodes an OPEN payload.
     * @return A validated target descriptor.
     * @throws ProtocolException If the payload length, port, UTF-8 host bytes,
     * hostname, whitespace, or embedded NUL violates V1.
     */
    fun decodeOpen(payload: ByteArray): OpenRequest {
        // 3..255 is 2 port bytes plus 1..MAX_HOST_BYTES host bytes.
        if (payload.size !in 3..255) throw ProtocolException("Invalid OPEN payload")
        val input = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
        val port = input.short.toInt() and 0xFFFF
        if (port == 0) throw ProtocolException("Invalid TCP port")
        val hostBytes = ByteArray(input.remaining()).also(input::get)
        val host = try {
            // A new decoder per call keeps this object thread-safe; REPORT makes bad bytes throw
            // instead of becoming U+FFFD.
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(hostBytes))
                .toString()
        } catch (error: Exception) {
            throw ProtocolException("Host is not valid UTF-8").apply { initCause(error) }
        }
        // Reject empty, whitespace-wrapped and NUL-containing hosts.
        if (host.isEmpty() || host != host.trim() || '\u0000' in host) {
            throw ProtocolException("Invalid host")
        }
        return OpenRequest(host, port)
    }

    /** Throws before serialization or after boundary decoding on any V1 contract violation. */
    private fun validate(frame: TunnelFrame) {
        // Only encode can trip this check, and it raises IllegalArgumentException rather than
        // ProtocolException.
        require(frame.streamId in 0..0xFFFF_FFFFL) { "Stream id outside uint32" }
        if (frame.type == FrameType.PING || frame.type == FrameType.PONG) {
            // Heartbeats always use stream id zero.
            if (frame.streamId != 0L) throw ProtocolException("Heartbeat stream id must be zero")
        } else if (frame.streamId == 0L) {
            throw ProtocolException("Stream id zero is reserved")
        }
        when (frame.type) {
            // The OPEN target is checked by fully decoding it; the result is discarded.
            FrameType.OPEN -> decodeOpen(frame.payload)
            FrameType.OPEN_OK, FrameType.FIN, FrameType.RST -> {
                if (frame.payload.isNotEmpty()) throw ProtocolException("${frame.type} payload must be empty")
            }
            FrameType.OPEN_ERR -> if (frame.payload.size > MAX_ERROR_BYTES) {
                throw ProtocolException("OPEN_ERR payload too large")
            }
            // Decode already caps lengths at this size, so this check matters for encode.
            FrameType.DATA -> if (frame.payload.size > MAX_DATA_BYTES) {
                throw ProtocolException("DATA payload too large")
            }
            FrameType.PING, FrameType.PONG -> if (frame.payload.size > MAX_HEARTBEAT_BYTES) {
                throw ProtocolException("Heartbeat payload too large")
            }
        }
    }
}
