/*
 * Carries TCP connections over one binary WebSocket to the relay, with each connection dialed
 * through the Android network that networkProvider returns. Frames from the socket are decoded on
 * OkHttp threads and queued in inbound. A single coroutine handles them in order. An OPEN frame
 * starts a dial. Once connected, the dial becomes a TcpStream with a reader and a writer
 * coroutine. lock guards the socket fields, and streamLifecycleLock keeps pendingDials and streams
 * consistent. A stream slot is held from OPEN until the stream or its dial ends. start works once
 * per instance, and after stop the instance cannot be reused.
 */
package it.telnelix.tunnel.network

import android.net.Network

import it.telnelix.tunnel.config.TunnelConfig
import it.telnelix.tunnel.protocol.FrameType
import it.telnelix.tunnel.protocol.OpenRequest
import it.telnelix.tunnel.protocol.TunnelFrame
import it.telnelix.tunnel.protocol.TunnelProtocol

import java.io.IOException
import java.net.InetSocketAddress
import java.net.ProtocolException
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

internal class TunnelClient(
    private val config: TunnelConfig,
    private val networkProvider: () -> Network?,
    private val destinationContextProvider: () -> DestinationContext,
    private val listener: TunnelClientListener
) {
    /**
     * SupervisorJob keeps one failed stream coroutine from cancelling the others or the inbound
     * loop, and stop cancels it all at once.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val streams = ConcurrentHashMap<Long, TcpStream>()
    private val pendingDials = ConcurrentHashMap<Long, PendingDial>()
    /**
     * Caps dials and live streams together at MAX_STREAMS. With every permit taken, an OPEN is
     * answered with OPEN_ERR rather than waiting.
     */
    private val streamSlots = Semaphore(MAX_STREAMS)
    /**
     * Held whenever an id moves between pendingDials and streams, so the same id is never in both
     * maps.
     */
    private val streamLifecycleLock = Any()
    private val bytesFromPc = AtomicLong()
    private val bytesToPc = AtomicLong()
    private val stopped = AtomicBoolean(false)
    private val started = AtomicBoolean(false)
    private val reconnectScheduled = AtomicBoolean(false)

    /**
     * Guards webSocket, httpClient and socketOpen as one unit. A socket is current only while it
     * is the one stored here.
     */
    private val lock = Any()
    @Volatile
    private var webSocket: WebSocket? = null
    @Volatile
    private var httpClient: OkHttpClient? = null
    @Volatile
    private var socketOpen = false

    private data class InboundFrame(val webSocket: WebSocket, val frame: TunnelFrame)

    /**
     * Filled with trySend from OkHttp callbacks. When all 256 slots are full, the socket is closed
     * with 1008 and the frame is dropped.
     */
    private val inbound = Channel<InboundFrame>(capacity = 256)

    init {
        /**
         * The only consumer, so frames are processed one at a time in arrival order. Frames from a
         * socket that is no longer current and open are skipped. The loop ends when stop closes
         * the channel.
         */
        scope.launch {
            for (message in inbound) {
                if (isCurrentOpen(message.webSocket)) process(message.webSocket, message.frame)
            }
        }
    }

    fun start() {
        // A second call, or a call after stop, does nothing. This also covers calls made before
        // start.
        if (!started.compareAndSet(false, true) || stopped.get()) return
        listener.onConnectionState(RelayConnectionState.CONNECTING, "Connessione al relay…")
        scope.launch { connect() }
    }

    fun stop() {
        // Fields are cleared under the lock first, so later callbacks from the old socket fail
        // isCurrent and handleDisconnect returns early.
        if (!stopped.compareAndSet(false, true)) return
        val socket: WebSocket?
        val client: OkHttpClient?
        synchronized(lock) {
            socket = webSocket
            client = httpClient
            webSocket = null
            httpClient = null
            socketOpen = false
        }
        socket?.close(1000, "Stopped by user")
        closeAllStreams()
        inbound.close()
        client?.release()
        scope.coroutineContext[Job]?.cancel()
    }

    fun onActiveNetworkChanged() {
        if (stopped.get()) return
        val reason = if (networkProvider() == null) networkUnavailableDetail()
            else "Rete cambiata"
        // handleDisconnect is launched right away instead of waiting for onClosed. Because it
        // checks socket identity, whichever of the two runs second does nothing.
        val socket = webSocket
        if (socket != null) {
            socket.close(1012, "Android network changed")
            scope.launch { handleDisconnect(socket, reason) }
        } else {
            scheduleReconnect(reason)
        }
    }

    private suspend fun connect() {
        if (stopped.get()) return
        val network = networkProvider()
        if (network == null) {
            scheduleReconnect(networkUnavailableDetail())
            return
        }

        val endpoints = try {
            RelayEndpoints.from(config)
        } catch (error: Exception) {
            scheduleReconnect(error.message ?: "Configurazione relay non valida")
            return
        }

        // Built for the Android network found above, so the relay connection uses that network.
        val client = httpClientFor(network)
        val request = Request.Builder()
            .url(endpoints.websocket)
            .header("Authorization", "Bearer ${config.token}")
            .header("User-Agent", "Telnelix-Android/0.1")
            .build()

        synchronized(lock) {
            // If a socket already exists or stop has run, the new client is released and nothing
            // else happens, so at most one WebSocket is ever live.
            if (stopped.get() || webSocket != null) {
                client.release()
                return
            }
            httpClient = client
            socketOpen = false
            // Created inside the lock. Listener callbacks call isCurrent, which waits on the same
            // lock, so they can never see the field before it is assigned.
            webSocket = client.newWebSocket(request, webSocketListener)
        }
    }

    private val webSocketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Sockets that have been replaced or stopped are closed as soon as they open.
            if (!isCurrent(webSocket) || stopped.get()) {
                webSocket.close(1000, null)
                return
            }
            socketOpen = true
            // Allows the next disconnect to report RECONNECTING again.
            reconnectScheduled.set(false)
            listener.onConnectionState(RelayConnectionState.CONNECTED, "PC collegabile")
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (!isCurrentOpen(webSocket)) return
            // A frame that fails to decode closes the whole connection with protocol error 1002,
            // not just one stream.
            val frame = try { TunnelProtocol.decode(bytes.toByteArray()) } catch (_: Exception) {
                webSocket.close(1002, "Malformed tunnel frame")
                return
            }
            if (inbound.trySend(InboundFrame(webSocket, frame)).isFailure) {
                webSocket.close(1008, "Inbound queue full")
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            webSocket.close(1003, "Binary messages required")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Echoes the peer's close code to finish the close handshake. onClosed then does the
            // cleanup.
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            scope.launch { handleDisconnect(webSocket, reason.ifBlank { "Relay disconnesso" }) }
        }

        override fun onFailure(webSocket: WebSocket, error: Throwable, response: Response?) {
            val code = response?.code
            // Access is reported as revoked only for the current socket. A 401 or 403 from an
            // older socket changes only the detail text.
            if (isCurrent(webSocket) && (code == 401 || code == 403)) listener.onAccessRevoked()
            val detail = when (code) {
                401, 403 -> "Token o dispositivo rifiutato"
                else -> error.message?.take(160) ?: "Connessione al relay non riuscita"
            }
            scope.launch { handleDisconnect(webSocket, detail) }
        }
    }

    /**
     * Runs for closes, failures and network changes. The identity check makes repeat calls for the
     * same socket, or calls for an old socket, do nothing.
     */
    private suspend fun handleDisconnect(disconnected: WebSocket, reason: String) {
        val client: OkHttpClient?
        synchronized(lock) {
            if (webSocket !== disconnected) return
            client = httpClient
            webSocket = null
            httpClient = null
            socketOpen = false
        }
        closeAllStreams()
        client?.release()
        if (!stopped.get()) scheduleReconnect(reason)
    }

    /**
     * Only reports the RECONNECTING state. The flag lets one report through per connection until
     * onOpen clears it.
     */
    private fun scheduleReconnect(reason: String) {
        if (stopped.get() || !reconnectScheduled.compareAndSet(false, true)) return
        listener.onConnectionState(
            RelayConnectionState.RECONNECTING,
            "$reason · verifica delle impostazioni prima di riprovare"
        )
    }

    /**
     * Runs only on the inbound loop, so the handling of one frame never overlaps another.
     */
    private suspend fun process(source: WebSocket, frame: TunnelFrame) {
        when (frame.type) {
            FrameType.OPEN -> openStream(source, frame.streamId, TunnelProtocol.decodeOpen(frame.payload))
            FrameType.DATA -> writeStream(frame.streamId, frame.payload)
            FrameType.FIN -> finishStreamInput(frame.streamId)
            FrameType.RST -> removeStream(frame.streamId)
            // Answers on stream 0 with the same payload.
            FrameType.PING -> send(TunnelFrame(FrameType.PONG, 0L, frame.payload))
            FrameType.PONG -> Unit
            // These frames only travel from this client to the relay, so receiving one closes the
            // connection.
            FrameType.OPEN_OK, FrameType.OPEN_ERR -> source.close(1002, "Unexpected frame direction")
        }
    }

    private fun openStream(source: WebSocket, streamId: Long, request: OpenRequest) {
        val network = networkProvider()
        if (network == null) {
            sendOpenError(streamId, "Nessuna rete Android disponibile")
            return
        }
        // Taken before the dial starts. The completion handler below releases it unless the dial
        // was handed over to a TcpStream.
        val permit = StreamPermit.tryAcquire(streamSlots)
        if (permit == null) {
            sendOpenError(streamId, "Limite connessioni raggiunto")
            return
        }

        val pending = PendingDial(permit)
        // Started only once the pending dial has been registered.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            val socket = try {
                dial(network, request, pending)
            } catch (error: DestinationRejectedException) {
                // An error is sent only if nobody cancelled the dial and the socket it came from
                // is still current. This avoids an OPEN_ERR for an id that was reset or belongs to
                // an older connection.
                if (!pending.cancelled.get() && isCurrentOpen(source))
                    sendOpenError(streamId, error.message ?: "Destinazione non consentita")
                return@launch
            } catch (_: Exception) {
                if (!pending.cancelled.get() && isCurrentOpen(source))
                    sendOpenError(streamId, "Connessione TCP non riuscita")
                return@launch
            }

            val stream = TcpStream(socket, permit)
            val transferred = synchronized(streamLifecycleLock) {
                // Hands over only if this exact dial is still registered and no stream holds the
                // id. Otherwise the connected socket is closed.
                if (pending.cancelled.get() || !isCurrentOpen(source) ||
                    pendingDials[streamId] !== pending || streams.containsKey(streamId)
                ) {
                    false
                } else {
                    pendingDials.remove(streamId, pending)
                    // Cleared so that a later cancel of this PendingDial cannot close a socket the
                    // stream now owns.
                    pending.socket = null
                    // From here the stream owns the permit, and terminateStream or removeStream
                    // releases it.
                    pending.transferred.set(true)
                    streams[streamId] = stream
                    true
                }
            }
            if (!transferred) {
                socket.close()
                return@launch
            }
            trafficChanged()
            if (!send(TunnelFrame(FrameType.OPEN_OK, streamId))) {
                removeStream(streamId)
                return@launch
            }
            launchReader(streamId, stream)
            launchWriter(streamId, stream)
        }
        // Assigned before the dial is registered, because removeStream or closeAllStreams may call
        // cancel, which reads the lateinit job.
        pending.job = job

        val registered = synchronized(streamLifecycleLock) {
            if (!isCurrentOpen(source) || streams.containsKey(streamId) || pendingDials.containsKey(streamId)) {
                false
            } else {
                pendingDials[streamId] = pending
                true
            }
        }
        // Handles every ending: success, failure, cancellation, or cancellation before start. The
        // permit is released exactly once, either here or by the stream.
        job.invokeOnCompletion {
            synchronized(streamLifecycleLock) { pendingDials.remove(streamId, pending) }
            // The permit belongs to the stream once the dial has been handed over.
            if (!pending.transferred.get()) permit.release()
        }
        if (registered) {
            job.start()
        } else {
            // Cancelling an unstarted lazy job completes it, so the completion handler above still
            // returns the permit.
            pending.cancel()
            if (isCurrentOpen(source)) sendOpenError(streamId, "Stream già esistente")
        }
    }

    private fun dial(
        network: Network,
        request: OpenRequest,
        pending: PendingDial
    ): Socket {
            // DestinationRejectedException is caught separately in openStream, and its message
            // becomes the OPEN_ERR text.
            DestinationPolicy.requireAllowedPort(request.port)
            val addresses = network.getAllByName(request.host)
            DestinationPolicy.requirePublicAddresses(addresses, destinationContextProvider())
            var lastError: IOException? = null
            // Resolved addresses are tried in order, and the first one that connects wins. The
            // error from the last failed address is thrown if none connect.
            for (address in addresses) {
                if (pending.cancelled.get()) throw IOException("Dial cancelled")
                val socket = network.socketFactory.createSocket()
                // Published so that PendingDial.cancel can close the socket and break a blocked
                // connect.
                pending.socket = socket
                try {
                    if (pending.cancelled.get()) throw IOException("Dial cancelled")
                    socket.tcpNoDelay = true
                    socket.keepAlive = true
                    socket.connect(InetSocketAddress(address, request.port), CONNECT_TIMEOUT_MS)
                    // Checked after connect because cancel may close the socket late, or not at
                    // all once connect has returned.
                    if (pending.cancelled.get()) throw IOException("Dial cancelled")
                    return socket
                } catch (error: IOException) {
                    lastError = error
                    socket.runCatching { close() }
                    // Cleared only if cancel has not already swapped in another socket.
                    if (pending.socket === socket) pending.socket = null
                }
            }
            // An empty address list gives the DNS message instead of a null error.
            throw lastError ?: IOException("DNS returned no addresses")
    }

    private fun launchReader(streamId: Long, stream: TcpStream) =
        scope.launch {
            // One 32 KiB buffer is reused for each read. copyOf gives every DATA frame its own
            // array of exactly read bytes.
            val buffer = ByteArray(READ_CHUNK_BYTES)
            try {
                val input = stream.socket.getInputStream()
                while (isActive && !stream.closed.get()) {
                    val read = input.read(buffer)
                    // End of stream from the remote sends FIN to the relay and then closes the
                    // whole stream.
                    if (read == -1) {
                        terminateStream(streamId, stream, FrameType.FIN)
                        return@launch
                    }
                    val chunk = buffer.copyOf(read)
                    bytesToPc.addAndGet(read.toLong())
                    trafficChanged()
                    // If the frame cannot be queued on the WebSocket, the stream is closed without
                    // sending a frame, since sending is failing anyway.
                    if (!send(TunnelFrame(FrameType.DATA, streamId, chunk))) {
                        terminateStream(streamId, stream, null)
                        return@launch
                    }
                }
            } catch (_: IOException) {
                terminateStream(streamId, stream, FrameType.RST)
            }
        }

    private fun launchWriter(streamId: Long, stream: TcpStream) =
        scope.launch {
            try {
                val output = stream.socket.getOutputStream()
                // Runs until terminateStream or removeStream closes the commands channel. Finish
                // half-closes the socket so the reader can still receive data.
                for (command in stream.commands) {
                    when (command) {
                        is SocketCommand.Data -> output.write(command.bytes)
                        SocketCommand.Finish -> stream.socket.shutdownOutput()
                    }
                }
            } catch (_: IOException) {
                terminateStream(streamId, stream, FrameType.RST)
            }
        }

    private suspend fun writeStream(streamId: Long, payload: ByteArray) {
        val stream = streams[streamId]
        // trySend never suspends. A full 16-command queue resets the stream instead of blocking
        // the single inbound loop behind one slow socket.
        if (stream == null || stream.commands.trySend(SocketCommand.Data(payload)).isFailure) {
            removeStream(streamId)
            send(TunnelFrame(FrameType.RST, streamId))
            return
        }
        // Counted only after the data is queued, not after it is written to the socket.
        bytesFromPc.addAndGet(payload.size.toLong())
        trafficChanged()
    }

    private fun finishStreamInput(streamId: Long) {
        val stream = streams[streamId]
        if (stream == null || stream.commands.trySend(SocketCommand.Finish).isFailure) {
            removeStream(streamId)
            send(TunnelFrame(FrameType.RST, streamId))
        }
    }

    private fun terminateStream(streamId: Long, stream: TcpStream, response: FrameType?) {
        // Whichever of terminateStream, removeStream or closeAllStreams flips closed first does
        // the cleanup, so the permit is released only once.
        if (!stream.closed.compareAndSet(false, true)) return
        // The two-argument remove leaves the map alone if a newer stream has taken over this id.
        synchronized(streamLifecycleLock) { streams.remove(streamId, stream) }
        stream.permit.release()
        stream.commands.close()
        stream.socket.runCatching { close() }
        if (response != null) send(TunnelFrame(response, streamId))
        trafficChanged()
    }

    /**
     * Sends nothing to the relay. Callers send RST themselves when the relay needs to be told.
     */
    private fun removeStream(streamId: Long) {
        val (pending, stream) = synchronized(streamLifecycleLock) {
            pendingDials.remove(streamId) to streams.remove(streamId)
        }
        pending?.cancel()
        if (stream == null) return
        if (stream.closed.compareAndSet(false, true)) {
            stream.permit.release()
            stream.commands.close()
            stream.socket.runCatching { close() }
            trafficChanged()
        }
    }

    private fun closeAllStreams() {
        // Both maps are copied and cleared under the lock. Cancelling and closing happen after it,
        // so no socket close runs while the lock is held.
        val (pending, active) = synchronized(streamLifecycleLock) {
            val pendingSnapshot = pendingDials.values.toList()
            val streamSnapshot = streams.values.toList()
            pendingDials.clear()
            streams.clear()
            pendingSnapshot to streamSnapshot
        }
        pending.forEach { it.cancel() }
        active.forEach { stream ->
            if (stream.closed.compareAndSet(false, true)) {
                stream.permit.release()
                stream.commands.close()
                stream.socket.runCatching { close() }
            }
        }
        trafficChanged()
    }

    private fun sendOpenError(streamId: Long, message: String) {
        val bytes = message.toByteArray(StandardCharsets.UTF_8)
        // Cut to TunnelProtocol.MAX_ERROR_BYTES bytes of UTF-8. For example, a 300-byte message
        // with a 256-byte limit sends its first 256 bytes.
        send(TunnelFrame(FrameType.OPEN_ERR, streamId, bytes.copyOfRange(0, minOf(bytes.size, TunnelProtocol.MAX_ERROR_BYTES))))
    }

    /**
     * Returns false when there is no socket, when the socket has not finished opening, or when the
     * frame cannot be encoded. Otherwise it returns OkHttp's result for queuing the message.
     */
    internal fun send(frame: TunnelFrame): Boolean {
        val socket = webSocket ?: return false
        // Frames are never queued on a socket that has not reached onOpen yet.
        if (!socketOpen) return false
        val encoded = try {
            TunnelProtocol.encode(frame)
        } catch (_: ProtocolException) {
            return false
        }
        return socket.send(ByteString.of(*encoded))
    }

    internal fun trafficChanged() {
        // Reports live streams and both running byte totals. These totals are never reset across
        // reconnects.
        listener.onTraffic(streams.size, bytesFromPc.get(), bytesToPc.get())
    }

    private fun networkUnavailableDetail(): String =
        if (config.requireVpn) "Attiva la VPN del telefono per avviare il tunnel"
        else "In attesa di una rete Android"

    private fun isCurrent(candidate: WebSocket): Boolean =
        synchronized(lock) { webSocket === candidate }

    /**
     * socketOpen is read outside the lock as a volatile field, so the two checks are not one
     * atomic step.
     */
    private fun isCurrentOpen(candidate: WebSocket): Boolean = isCurrent(candidate) && socketOpen

    internal sealed interface SocketCommand {
        data class Data(val bytes: ByteArray) : SocketCommand
        data object Finish : SocketCommand
    }

    internal class TcpStream(val socket: Socket, val permit: StreamPermit) {
        /**
         * Bounded so that a socket that writes slowly turns into an RST in writeStream instead of
         * unbounded memory.
         */
        val commands = Channel<SocketCommand>(capacity = 16)
        val closed = AtomicBoolean(false)
    }

    private class PendingDial(val permit: StreamPermit) {
        lateinit var job: Job
        /**
         * Volatile because dial writes it on an IO thread while cancel reads it from another
         * thread.
         */
        @Volatile var socket: Socket? = null
        val cancelled = AtomicBoolean(false)
        val transferred = AtomicBoolean(false)

        /**
         * Can be called many times, and only the first call acts. It cancels the job and closes
         * any socket in progress, which unblocks connect.
         */
        fun cancel() {
            if (!cancelled.compareAndSet(false, true)) return
            job.cancel()
            socket?.runCatching { close() }
        }
    }

    private companion object {
        const val MAX_STREAMS = 64
        const val CONNECT_TIMEOUT_MS = 12_000
        const val READ_CHUNK_BYTES = 32 * 1024
    }
}
