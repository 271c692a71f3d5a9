// Stand-in for the three outside servers Telnelix talks to: the panel (enrollment and heartbeat),
// the relay (the phone's WebSocket, plus a loopback TCP port playing the PC) and the exit-IP
// lookup. HTTPS on loopback only, for tests and the start command; not part of the app.
package it.telnelix.stubs

import it.telnelix.tunnel.protocol.FrameType
import it.telnelix.tunnel.protocol.OpenRequest
import it.telnelix.tunnel.protocol.TunnelFrame
import it.telnelix.tunnel.protocol.TunnelProtocol
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.net.ServerSocketFactory
import kotlin.concurrent.thread
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okhttp3.tls.decodeCertificatePem
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

class StandInServers : Closeable {
    private class Device(val id: String, val token: String, val name: String) {
        @Volatile var enabled = true
        @Volatile var requireVpn = false
        @Volatile var revoked = false
        val heartbeats = LinkedBlockingQueue<JSONObject>()
    }

    private val random = SecureRandom()
    private val server = MockWebServer()
    private val pcListener = ServerSocket()
    private val peers = ConcurrentHashMap<Int, InetAddress>()
    private val codes = ConcurrentHashMap<String, String>()
    private val devicesById = ConcurrentHashMap<String, Device>()
    private val relays = ConcurrentHashMap<String, WebSocket>()
    @Volatile private var lastRelay: String? = null
    private val streams = ConcurrentHashMap<Long, PcStream>()
    private val nextStreamId = AtomicLong()
    private val pongs = LinkedBlockingQueue<ByteArray>(16)

    val serverUrl: String get() = "https://localhost:${server.port}"
    val exitIpUrl: String get() = "$serverUrl/ip?format=json"
    val pcPort: Int get() = pcListener.localPort

    fun start(): StandInServers = apply {
        val (held, ca) = certificates()
        server.serverSocketFactory = PeerRecordingFactory(peers)
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(held, ca).build().sslSocketFactory())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        pcListener.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0))
        thread(isDaemon = true, name = "stand-in pc accept") { acceptPc() }
    }

    fun issueCode(deviceName: String = "Telefono di prova"): String {
        val code = (1..10).map { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] }.joinToString("")
        return "${code.take(5)}-${code.drop(5)}".also { codes[it] = deviceName }
    }

    fun pause(deviceId: String) { device(deviceId).enabled = false }

    fun resume(deviceId: String) { device(deviceId).enabled = true }

    fun requireVpn(deviceId: String, required: Boolean) { device(deviceId).requireVpn = required }

    fun revoke(deviceId: String) {
        device(deviceId).revoked = true
        relays.remove(deviceId)?.close(1008, "Dispositivo revocato")
    }

    fun heartbeats(deviceId: String): List<JSONObject> = device(deviceId).heartbeats.toList()

    fun relayConnected(deviceId: String): Boolean = relays.containsKey(deviceId)

    /** Sends PING to the connected phone and returns the payload of its PONG, or null. */
    fun ping(payload: ByteArray, timeoutMs: Long = 5_000): ByteArray? {
        val relay = currentRelay() ?: return null
        pongs.clear()
        if (!send(relay, TunnelFrame(FrameType.PING, 0, payload))) return null
        return pongs.poll(timeoutMs, TimeUnit.MILLISECONDS)
    }

    override fun close() {
        runCatching { pcListener.close() }
        streams.values.forEach { it.end() }
        relays.values.forEach { it.close(1001, "Stand-in chiuso") }
        runCatching { server.close() }
    }

    private fun device(id: String) = devicesById[id] ?: throw IllegalArgumentException("Unknown device $id")

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        return when {
            request.method == "POST" && path == "/api/enroll" -> enroll(request)
            request.method == "POST" && path == "/api/device/heartbeat" -> heartbeat(request)
            request.method == "GET" && path == "/v1/connect" -> connectRelay(request)
            request.method == "GET" && path == "/ip" -> exitIp(request)
            else -> error(404, "Risorsa non trovata")
        }
    }

    private fun enroll(request: RecordedRequest): MockResponse {
        val body = jsonBody(request) ?: return error(400, "Richiesta non valida")
        val name = codes.remove(body.optString("code").trim().uppercase())
            ?: return error(404, "Codice di associazione non valido o scaduto")
        val device = Device("dev-" + hex(8), hex(24), name)
        devicesById[device.id] = device
        return json(
            200,
            JSONObject().put("relayUrl", "wss://localhost:${server.port}/v1/connect").put("deviceId", device.id)
                .put("token", device.token).put("deviceName", device.name),
        )
    }

    private fun heartbeat(request: RecordedRequest): MockResponse {
        val device = authorized(request, null) ?: return error(401, "Dispositivo non autorizzato")
        val body = jsonBody(request) ?: return error(400, "Richiesta non valida")
        device.heartbeats.add(body)
        return json(
            200,
            JSONObject().put("enabled", device.enabled).put("requireVpn", device.requireVpn)
                .put("deviceName", device.name),
        )
    }

    private fun connectRelay(request: RecordedRequest): MockResponse {
        val deviceId = request.url.queryParameter("deviceId")
        if (request.url.queryParameter("role") != "android" || deviceId == null) {
            return error(401, "Dispositivo non autorizzato")
        }
        val device = authorized(request, deviceId) ?: return error(401, "Dispositivo non autorizzato")
        return MockResponse.Builder().webSocketUpgrade(RelayListener(device)).build()
    }

    private fun exitIp(request: RecordedRequest): MockResponse {
        val peer = peers[request.connectionIndex] ?: return error(500, "Indirizzo sconosciuto")
        return json(200, JSONObject().put("ip", peer.hostAddress.substringBefore('%')))
    }

    private fun authorized(request: RecordedRequest, deviceId: String?): Device? {
        val header = request.headers["Authorization"] ?: return null
        if (!header.startsWith("Bearer ")) return null
        val token = header.removePrefix("Bearer ")
        return devicesById.values.firstOrNull {
            it.token == token && !it.revoked && (deviceId == null || it.id == deviceId)
        }
    }

    private fun jsonBody(request: RecordedRequest): JSONObject? =
        runCatching { JSONObject(request.body?.utf8() ?: "") }.getOrNull()

    private fun json(code: Int, body: JSONObject) = MockResponse.Builder()
        .code(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .body(body.toString())
        .build()

    private fun error(code: Int, message: String) = json(code, JSONObject().put("error", message))

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).toByteString().hex()

    private fun currentRelay(): WebSocket? = lastRelay?.let(relays::get) ?: relays.values.firstOrNull()

    private fun send(relay: WebSocket, frame: TunnelFrame): Boolean =
        relay.send(TunnelProtocol.encode(frame).toByteString())

    private inner class RelayListener(private val device: Device) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            relays[device.id] = webSocket
            lastRelay = device.id
            // Checked after publishing, so a revoke racing this open still closes the socket.
            if (device.revoked && relays.remove(device.id, webSocket)) webSocket.close(1008, "Dispositivo revocato")
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val frame = runCatching { TunnelProtocol.decode(bytes.toByteArray()) }.getOrElse {
                webSocket.close(1002, "Frame non valido")
                return
            }
            when (frame.type) {
                FrameType.PING -> send(webSocket, TunnelFrame(FrameType.PONG, 0, frame.payload))
                FrameType.PONG -> pongs.offer(frame.payload)
                FrameType.OPEN -> send(webSocket, TunnelFrame(FrameType.RST, frame.streamId))
                else -> {
                    val stream = streams[frame.streamId]
                    if (stream != null) {
                        stream.fromPhone(frame)
                    } else if (frame.type != FrameType.RST) {
                        send(webSocket, TunnelFrame(FrameType.RST, frame.streamId))
                    }
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            webSocket.close(1003, "Solo frame binari")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(webSocket: WebSocket) {
            relays.remove(device.id, webSocket)
            streams.values.filter { it.relay === webSocket }.forEach { it.end() }
        }
    }

    /** One CONNECT tunnel from the PC, carried over the phone's relay socket as one stream. */
    private inner class PcStream(val id: Long, val socket: Socket, val relay: WebSocket) {
        val answer = CompletableFuture<TunnelFrame?>()
        val done = CountDownLatch(1)
        private val pcFinished = AtomicBoolean()
        private val phoneFinished = AtomicBoolean()

        fun fromPhone(frame: TunnelFrame) {
            when (frame.type) {
                // The 200 goes out here, on the relay's reader thread, so no DATA can precede it.
                FrameType.OPEN_OK -> try {
                    socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                    answer.complete(frame)
                } catch (_: IOException) {
                    reset()
                }
                FrameType.OPEN_ERR -> answer.complete(frame)
                FrameType.DATA -> try {
                    socket.getOutputStream().write(frame.payload)
                } catch (_: IOException) {
                    reset()
                }
                FrameType.FIN -> {
                    runCatching { socket.shutdownOutput() }
                    finished(phoneFinished)
                }
                else -> end()
            }
        }

        fun pcFinished() {
            send(relay, TunnelFrame(FrameType.FIN, id))
            finished(pcFinished)
        }

        private fun finished(side: AtomicBoolean) {
            side.set(true)
            if (pcFinished.get() && phoneFinished.get()) end()
        }

        fun reset() {
            if (done.count > 0) send(relay, TunnelFrame(FrameType.RST, id))
            end()
        }

        fun end() {
            streams.remove(id, this)
            done.countDown()
            answer.complete(null)
            runCatching { socket.close() }
        }
    }

    private fun acceptPc() {
        while (true) {
            val socket = try { pcListener.accept() } catch (_: IOException) { return }
            thread(isDaemon = true, name = "stand-in pc ${socket.port}") {
                try {
                    servePc(socket)
                } catch (_: IOException) {
                } finally {
                    runCatching { socket.close() }
                }
            }
        }
    }

    private fun servePc(socket: Socket) {
        socket.soTimeout = 15_000
        val input = socket.getInputStream()
        val target = readHead(input)?.let(::parseConnect)
            ?: return reply(socket, "400 Bad Request", "Richiesta CONNECT non valida")
        val relay = currentRelay() ?: return reply(socket, "502 Bad Gateway", "Nessun telefono collegato")
        val id = (nextStreamId.incrementAndGet() - 1) % 0xFFFF_FFFFL + 1
        val stream = PcStream(id, socket, relay).also { streams[id] = it }
        if (!send(relay, TunnelFrame(FrameType.OPEN, id, TunnelProtocol.encodeOpen(target)))) {
            streams.remove(id, stream)
            return reply(socket, "502 Bad Gateway", "Telefono non raggiungibile")
        }
        val answer = runCatching { stream.answer.get(20, TimeUnit.SECONDS) }.getOrNull()
        if (answer?.type != FrameType.OPEN_OK) {
            streams.remove(id, stream)
            if (answer == null) send(relay, TunnelFrame(FrameType.RST, id))
            val text = answer?.payload?.toString(Charsets.UTF_8) ?: "Il telefono non ha risposto"
            return reply(socket, if (answer == null) "504 Gateway Timeout" else "502 Bad Gateway", text)
        }
        socket.soTimeout = 0
        val buffer = ByteArray(TunnelProtocol.MAX_DATA_BYTES)
        while (true) {
            val read = try { input.read(buffer) } catch (_: IOException) { -2 }
            when {
                // The PC is done sending: wait for the phone's FIN or RST, or for close().
                read == -1 -> return stream.pcFinished().also { stream.done.await() }
                read == -2 -> return stream.reset()
                !send(relay, TunnelFrame(FrameType.DATA, id, buffer.copyOf(read))) -> return stream.reset()
            }
        }
    }

    private fun readHead(input: InputStream): String? {
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) {
            if (head.length >= 8192) return null
            val byte = input.read()
            if (byte == -1) return null
            head.append(byte.toChar())
        }
        return head.toString()
    }

    private fun parseConnect(head: String): OpenRequest? {
        val parts = head.substringBefore("\r\n").split(' ')
        if (parts.size != 3 || parts[0] != "CONNECT" || !parts[2].startsWith("HTTP/1.")) return null
        val authority = parts[1]
        val host = if (authority.startsWith("[")) authority.substringAfter('[').substringBefore(']')
            else authority.substringBeforeLast(':')
        val port = authority.substringAfterLast(':').toIntOrNull() ?: return null
        return OpenRequest(host, port).takeIf { runCatching { TunnelProtocol.encodeOpen(it) }.isSuccess }
    }

    private fun reply(socket: Socket, status: String, text: String) {
        val body = text.toByteArray(Charsets.UTF_8)
        val head = "HTTP/1.1 $status\r\nContent-Type: text/plain; charset=utf-8\r\n" +
            "Content-Length: ${body.size}\r\nConnection: close\r\n\r\n"
        socket.getOutputStream().apply { write(head.toByteArray()); write(body); flush() }
    }

    /** Notes each accepted socket's peer under its accept order, which is MockWebServer's connectionIndex. */
    private class PeerRecordingFactory(private val peers: MutableMap<Int, InetAddress>) : ServerSocketFactory() {
        override fun createServerSocket(): ServerSocket = object : ServerSocket() {
            private var accepted = 0

            override fun accept(): Socket = super.accept().also {
                peers[accepted++] = it.inetAddress
            }
        }

        override fun createServerSocket(port: Int) = createServerSocket(port, 50, null)

        override fun createServerSocket(port: Int, backlog: Int) = createServerSocket(port, backlog, null)

        override fun createServerSocket(port: Int, backlog: Int, address: InetAddress?) =
            createServerSocket().apply { bind(InetSocketAddress(address, port), backlog) }
    }

    companion object {
        private const val CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
        private const val SERVER_PEM = "it.telnelix.stubs.serverPem"
        private const val CA_PEM = "it.telnelix.stubs.caPem"
        private const val STORE = "it.telnelix.stubs.trustStore"
        private const val STORE_PASSWORD = "changeit"

        /**
         * One CA and server certificate per JVM, kept in System properties so that every class
         * loader (Robolectric sandboxes) and every later stand-in serves the certificate that the
         * JVM's default trust, possibly cached after its first use, already accepts.
         */
        private fun certificates(): Pair<HeldCertificate, X509Certificate> = synchronized(System.getProperties()) {
            val generated = System.getProperty(SERVER_PEM) == null
            if (generated) {
                val ca = HeldCertificate.Builder()
                    .certificateAuthority(0)
                    .commonName("Telnelix stand-in CA")
                    .duration(7, TimeUnit.DAYS)
                    .build()
                val server = HeldCertificate.Builder()
                    .commonName("localhost")
                    .addSubjectAlternativeName("localhost")
                    .addSubjectAlternativeName("127.0.0.1")
                    .duration(7, TimeUnit.DAYS)
                    .signedBy(ca)
                    .build()
                System.setProperty(CA_PEM, ca.certificatePem())
                System.setProperty(SERVER_PEM, server.certificatePem() + server.privateKeyPkcs8Pem())
            }
            val ca = System.getProperty(CA_PEM).decodeCertificatePem()
            val store = File(
                System.getProperty(STORE)
                    ?: "target/standin-truststore-${ProcessHandle.current().pid()}.p12",
            ).absoluteFile
            if (generated || !store.isFile) writeTrustStore(store, ca)
            System.setProperty(STORE, store.path)
            System.setProperty("javax.net.ssl.trustStore", store.path)
            System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            HeldCertificate.decode(System.getProperty(SERVER_PEM)) to ca
        }

        private fun writeTrustStore(file: File, ca: X509Certificate) {
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
            store.setCertificateEntry("telnelix-stand-in-ca", ca)
            file.parentFile.mkdirs()
            file.outputStream().use { store.store(it, STORE_PASSWORD.toCharArray()) }
            file.deleteOnExit()
        }
    }
}
