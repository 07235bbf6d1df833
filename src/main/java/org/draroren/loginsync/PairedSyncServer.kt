/*
 * Serves login sync to paired phones over HTTP and answers UDP multicast discovery probes. Two
 * route families share one CIO engine. Routes under ROOT_URL take a JSON RequestBody checked
 * through DeviceRegistry, RequestSigner, RequestRateLimiter and RequestReplay. The versioned
 * routes take raw bytes sealed with CryptoBox, under a key looked up through the PairingStore and
 * bound to the route and phone id. The server and probeSocket fields are the shared state: start
 * sets them, stop clears them, and a non-null server makes either start return at once. The
 * multicast responder runs on its own daemon thread and builds its answer with encodeKnockReply,
 * the same builder the HTTP knock uses.
 */
package org.draroren.loginsync

import com.maxrave.common.logging.d
import com.maxrave.common.logging.wLog
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.contentLength
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.SocketException
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

/**
 * Local HTTP listener for encrypted sync with paired phones, plus a multicast responder that
 * answers discovery probes. Requests carry the stable phone id in `X-DraroRen-Phone`; the
 * identity key is used only while the store exposes one.
 *
 * HTTP listener on port 48517. Every request other than the knock and the pairing
 * routes must pass:
 *   - paired device match (by body.deviceId, verified against the request's remote address)
 *   - HMAC signature verification
 *   - timestamp freshness check
 *   - per-device rate limit
 *   - nonce replay check
 * The pair route must be signed with this desktop's pairing (identity) key.
 */
internal class PairedSyncServer(private val store: PairingStore) {
    /**
     * The running engine, or null when stopped. Both start overloads return early while it is set,
     * so a second start does nothing until stop clears it.
     */
    private var server: EmbeddedServer<*, *>? = null

    /**
     * Kept so stop can close it and end the probe thread. Only the suspend start opens it.
     */
    private var probeSocket: MulticastSocket? = null

    /**
     * Built once, on first use by a pairing route, then reused in every DesktopHello and
     * PairGrant.
     */
    private val deviceName by lazy { createDeviceName() }

    /** Starts the listener and returns the port it was bound to. */
    fun start(port: Int): Int {
        // When already running, this returns the requested port as given, which need not be the
        // port actually bound.
        if (server != null) return port

        // Values outside 0..65535 fall back to PeerStore.PORT. For example, 70000 and -1 are
        // replaced, while 0 passes through unchanged.
        val candidate = if (port in 0..0xFFFF) port else PeerStore.PORT
        // A candidate of 0 skips the availability probe and takes the else branch, which also
        // binds 0, so the warning is logged in that case too.
        val engine = if (candidate != 0 && isPortAvailable(candidate)) {
            createEngine(candidate)
        } else {
            Log.warn("LoginSync: preferred port $candidate unavailable, using ephemeral port")
            // 0 lets the engine pick a free port
            createEngine(0)
        }

        // Starts without blocking on the server, then reads the port from the first resolved
        // connector. That gives the real port when 0 let the engine choose one.
        val boundPort = runBlocking { engine.startSuspend(wait = false).engine.resolvedConnectors().first().port }
        this.server = engine
        Log.info("LoginSync: HTTP listening on http://0.0.0.0:$boundPort$ROOT_URL")
        return boundPort
    }

    fun getPort(): Int = PeerStore.PORT

    /** Probes whether the port (48517 unless given) can be bound. */
    private fun isPortAvailable(port: Int = PeerStore.PORT): Boolean = try {
        runBlocking {
            ServerSocket().use { socket ->
                socket.reuseAddress = true
                socket.bind(InetSocketAddress(port))
            }
        }
        true
    } catch (_: Exception) {
        false
    }

    private fun createEngine(port: Int): EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration> {
        // Only builds the engine; the callers start it.
        return embeddedServer(CIO, port = port) {
            // Lets handlers receive RequestBody and ByteArray bodies and respond with serializable
            // objects as JSON.
            install(ContentNegotiation) { json(json) }
            routing {
                // Routes under ROOT_URL use the signed JSON RequestBody scheme. The versioned
                // paths below exchange CryptoBox-sealed bytes instead.
                route(ROOT_URL) {
                    post(PAIR_HELLO_URL) { handleLegacyPair(call, action = "pair-hello") }
                    post(PAIR_URL) { handleLegacyPair(call, action = "pair") }

                    // A plain GET on the root answers with sendWelcomeMessage and runs no checks.
                    get { handleLegacyKnock(call) }

                    post(SYNC_URL) { handleLegacyAuthenticated(call, "sync") }
                    post(UNPAIR_URL) { handleLegacyAuthenticated(call, "unpair") }
                    post(LOGINS_URL) { handleLegacyAuthenticated(call, "logins") }
                }
                // The versioned routes all use POST, including knock.
                post(SyncProtocol.versionedPath("pair-hello")) { handlePair(call, "pair-hello") }
                post(SyncProtocol.versionedPath("pair")) { handlePair(call, "pair") }
                post(SyncProtocol.versionedPath("knock")) { handleKnock(call) }
                post(SyncProtocol.versionedPath("sync")) { handleAuthenticated(call, "sync") }
                post(SyncProtocol.versionedPath("unpair")) { handleAuthenticated(call, "unpair") }
                post(SyncProtocol.versionedPath("logins")) { handleAuthenticated(call, "logins") }
            }
        }
    }

    private suspend fun handleLegacyKnock(call: ApplicationCall) {
        call.respond(sendWelcomeMessage())
    }

    private suspend fun handleLegacyPair(call: ApplicationCall, action: String) {
        wrapResponse(call) {
            // Both actions decode the body first, and timestamp has no default, so a pair-hello
            // whose body lacks it fails before any reply.
            val rx = call.receive<RequestBody>()
            when (action) {
                "pair-hello" -> {
                    val cfg = DeviceRegistry.loadConfig()
                    // Answers with the configured name and port without checking any signature.
                    call.respond(PublicPairInfo(ok = true, deviceName = cfg.deviceName, port = PeerStore.PORT))
                }
                "pair" -> {
                    val deviceId = rx.deviceId ?: throw ProtocolException("missing deviceId")
                    val pubkey = rx.pubkey ?: throw ProtocolException("missing pubkey")
                    // Proof that the phone was given this desktop's pairing key: it signs the pubkey with it.
                    val identityKey = DeviceRegistry.getIdentityKey() ?: throw ProtocolException("no pairing key")
                    requireFreshTimestamp(rx.timestamp)
                    // The pubkey takes the place a body has in authenticated calls, so the
                    // signature covers deviceId, timestamp, nonce and pubkey. A missing nonce or
                    // signature is passed as an empty string. The return value is not read, so
                    // registration goes ahead unless verify throws.
                    RequestSigner.verify(identityKey, deviceId, rx.timestamp, rx.nonce ?: "", pubkey, rx.signature ?: "")
                    // Stores the caller's remote address. requireKnownDevice later compares each
                    // request against it, so a phone that changes address stops matching.
                    DeviceRegistry.register(deviceId, pubkey, rx.deviceName, call.request.local.remoteAddress)
                    call.respond(Result.WithBody(EncryptedBody("")))
                }
            }
        }
    }

    private suspend fun handleLegacyAuthenticated(call: ApplicationCall, action: String) {
        wrapResponse(call) {
            val rx = call.receive<RequestBody>()
            val deviceId = rx.deviceId ?: throw ProtocolException("missing deviceId")
            // On null, requireKnownDevice has already answered, or found no remote address, so the
            // handler simply ends.
            val device = requireKnownDevice(call, deviceId) ?: return@wrapResponse

            // The rate limit and replay recording run only after the signature check has returned,
            // so a request rejected earlier never reaches them.
            requireFreshTimestamp(rx.timestamp)
            requireValidSignature(rx, device)
            requireRateLimit(deviceId)
            requireNoReplay(rx, deviceId)

            when (action) {
                "unpair" -> {
                    // The device is removed before the empty reply is sent.
                    DeviceRegistry.remove(deviceId)
                    call.respond(Result.WithBody(EncryptedBody("")))
                }
                "sync" -> {
                    val logins = loadLogins()
                    // Seconds since the epoch, taken when the reply is built.
                    val update = Update(timestamp = Clock.System.now().epochSeconds, logins = logins)
                    // Serialized, then encrypted to the device's stored pubkey.
                    call.respond(Result.WithBody(EncryptedBody(DbXEncryption.encryptString(json.encodeToString(update), device.pubkey))))
                }
                "logins" -> {
                    val logins = loadLogins()
                    call.respond(Result.WithBody(EncryptedBody(DbXEncryption.encryptString(json.encodeToString(logins), device.pubkey))))
                }
            }
        }
    }

    /**
     * Moves the blocking registry read onto the IO dispatcher.
     */
    private suspend fun loadLogins() = withContext(Dispatchers.IO) { DeviceRegistry.loadLogins() }

    private suspend fun requireKnownDevice(call: ApplicationCall, deviceId: String): Device? {
        // With no remote address, this returns null without sending any response.
        val remoteIp = call.request.local.remoteAddress ?: return null
        val device = DeviceRegistry.getPeerById(deviceId) ?: run {
            // An unknown id and an address mismatch get the same "OK" text and NOT_PAIRED_RESPONSE
            // status, so a caller cannot tell the two apart.
            call.respondText("OK", status = KnockHandler.NOT_PAIRED_RESPONSE)
            return null
        }
        if (device.addr != remoteIp) {
            call.respondText("OK", status = KnockHandler.NOT_PAIRED_RESPONSE)
            return null
        }
        return device
    }

    private fun requireFreshTimestamp(ts: Long) {
        if (RequestReplay.isFutureOrExpired(ts)) {
            throw ProtocolException("timestamp out of window")
        }
    }

    private fun requireValidSignature(rx: RequestBody, device: Device) {
        // A missing body is verified as an empty string, which matches how the pair route treats a
        // missing nonce.
        val body = rx.body ?: ""
        RequestSigner.verify(
            secret = device.secret,
            deviceId = rx.deviceId!!,
            timestamp = rx.timestamp,
            nonce = rx.nonce ?: "",
            body = body,
            signature = rx.signature ?: ""
        )
    }

    private fun requireRateLimit(deviceId: String) {
        // Two limits per device under "core": 30 for pair_window and 2000 for pair_daily.
        RequestRateLimiter.check(deviceId, "core", "pair_window", 30)
        RequestRateLimiter.check(deviceId, "core", "pair_daily", 2000)
    }

    private fun requireNoReplay(rx: RequestBody, deviceId: String) {
        // The nonce is recorded and checked in one call. False means it was already seen for this
        // device.
        if (!RequestReplay.recordAndCheck(rx, deviceId)) {
            throw ProtocolException("replay detected")
        }
    }

    /**
     * Only timestamp lacks a default, so JSON without it fails to decode.
     */
    @Serializable
    internal data class RequestBody(
        val deviceId: String? = null,
        val timestamp: Long,
        val nonce: String? = null,
        val signature: String? = null,
        val body: String? = null,
        val pubkey: String? = null,
        val deviceName: String? = null,
    )

    /**
     * Unlike start(port), this overload uses the fixed PeerStore.PORT, fails if that port is
     * taken, and also starts the multicast responder.
     */
    suspend fun start() {
        if (server != null) return

        /**
         * portProbe throws IllegalStateException when the port is busy. That happens before any
         * engine is built, so server stays null.
         */
        withContext(Dispatchers.IO) { portProbe() }

        val embedded =
            createEngine(PeerStore.PORT)

        withContext(Dispatchers.IO) { embedded.startSuspend(wait = false) }
        // The field is set only after the engine has started, so a failed start leaves start
        // callable again.
        server = embedded
        /**
         * The probe starts only after HTTP is listening.
         */
        startProbe()
        d("PairedSyncServer", "listening on 48517")
    }

    suspend fun stop() {
        // Closing the socket makes the blocked receive throw SocketException, which ends the probe
        // thread.
        probeSocket?.close()
        // Cleared even when no server is running.
        probeSocket = null
        val embedded = server ?: return
        // The field is cleared before shutdown, so a later start builds a new server.
        server = null
        // NonCancellable lets the engine finish stopping even if the caller is cancelled.
        withContext(NonCancellable + Dispatchers.IO) { embedded.stopSuspend(gracePeriodMillis = 0, timeoutMillis = 1000) }
        d("PairedSyncServer", "stopped")
    }

    /**
     * Answers an encrypted knock from a paired phone or from one known only by its legacy key;
     * a knock under the legacy key is recorded after the reply.
     */
    private suspend fun handleKnock(call: ApplicationCall) {
        // The stable phone id selects the key. Without it the request is refused before the body
        // is read.
        val stablePhone = call.request.headers["X-DraroRen-Phone"]
        if (stablePhone == null) {
            call.respond(HttpStatusCode.Forbidden)
            return
        }
        val pairing = store.findPairedKey(stablePhone)
        // A paired key wins. The legacy key is used only when no pairing exists, and pairing ==
        // null later marks that path.
        val phoneKey = pairing ?: store.findLegacyKey(stablePhone)
        if (phoneKey == null) {
            call.respond(HttpStatusCode.Forbidden)
            return
        }

        val body = receiveBody(call)
        val plain =
            body?.let {
                // The canonical message ties the ciphertext to the "knock" route, the request
                // direction and this phone id. A missing body or a null from decrypt both leave
                // plain null and lead to 403 below.
                CryptoBox.decrypt(phoneKey, SyncProtocol.buildCanonicalMessage("knock", request = false, stablePhone), it)
            }
        val knock =
            plain?.let {
                // Malformed JSON becomes null, and so 403, rather than an exception.
                runCatching<Knock> {
                    SyncProtocol.json.decodeFromString(Knock.serializer(), it.decodeToString())
                }.getOrNull()
            }

        if (knock == null) {
            call.respond(HttpStatusCode.Forbidden)
            return
        }

        respondEncrypted(
            call,
            phoneKey,
            "knock",
            stablePhone,
            encodeKnockReply(knock.device, canDisclose = pairing == null),
        )
        // Recorded only after the encrypted reply has been sent, so a failed send records nothing.
        if (pairing == null) store.recordKnock(stablePhone)
    }

    private suspend fun handlePair(call: ApplicationCall, route: String) {
        // Without an identity key, pairing is answered with 410.
        val identityKey = store.getIdentityKey() ?: run {
            call.respond(HttpStatusCode.Gone)
            return
        }
        val encrypted = receiveBody(call)
        val plain = encrypted?.let {
            // The pairing routes bind an empty phone id, since the phone has no stable id with
            // this desktop yet.
            CryptoBox.decrypt(identityKey, SyncProtocol.buildCanonicalMessage(route, request = false, ""), it)
        } ?: run {
            call.respond(HttpStatusCode.Forbidden)
            return
        }

        try {
            // Both routes decode the PhoneHello, so a pair-hello with a malformed payload gets 500
            // even though its fields go unused.
            val payload = SyncProtocol.json.decodeFromString(PhoneHello.serializer(), plain.decodeToString())
            // pair-hello only introduces the desktop. Only pair calls acceptPairing and returns
            // the phone key, port and logins.
            val response = if (route == "pair-hello") {
                SyncProtocol.json.encodeToString(
                    DesktopHello.serializer(),
                    DesktopHello(store.getLocalName(), deviceName.label, deviceName.id),
                )
            } else {
                // Only this call changes pairing state. The returned key goes to the phone as hex
                // inside the encrypted grant.
                val phoneKey = store.acceptPairing(payload)
                SyncProtocol.json.encodeToString(
                    PairGrant.serializer(),
                    PairGrant(
                        store.getLocalName(),
                        deviceName.label,
                        deviceName.id,
                        HexCodec.toHex(phoneKey),
                        PeerStore.PORT,
                        loadLogins()
                            .map { summary -> summary.summary() },
                    ),
                )
            }
            // The reply is sealed under the same identity key, with request = true and an empty
            // phone id, so it opens only as the answer for this route.
            respondEncrypted(call, identityKey, route, "", response.encodeToByteArray())
        } catch (error: Exception) {
            // Cancellation is rethrown so it stops the coroutine instead of being logged and
            // answered as a 500.
            if (error is CancellationException) throw error
            wLog("PairedSyncServer", "pairing $route", error)
            call.respond(HttpStatusCode.InternalServerError)
        }
    }

    private suspend fun handleAuthenticated(call: ApplicationCall, route: String) {
        // Unlike knock, only a paired key is accepted here; a legacy key gets 403.
        val stablePhone = call.request.headers["X-DraroRen-Phone"] ?: run {
            call.respond(HttpStatusCode.Forbidden)
            return
        }
        val sessionKey = store.findPairedKey(stablePhone) ?: run {
            call.respond(HttpStatusCode.Forbidden)
            return
        }
        val encrypted = receiveBody(call)
        val plain = encrypted?.let {
            CryptoBox.decrypt(sessionKey, SyncProtocol.buildCanonicalMessage(route, request = false, stablePhone), it)
        } ?: run {
            call.respond(HttpStatusCode.Forbidden)
            return
        }
        try {
            // For unpair, the else branch echoes the decrypted plaintext back.
            val response = when (route) {
                "sync" -> {
                    // A null from decompress is answered with 413, not 403.
                    val payload = SyncProtocol.decompress(plain) ?: run {
                        call.respond(HttpStatusCode.PayloadTooLarge)
                        return
                    }
                    // The sync payload is decompressed, handed to the store, and the store's
                    // result is compressed again before encryption.
                    SyncProtocol.compress(store.syncLibrary(stablePhone, payload))
                }
                "logins" -> store.listLogins(stablePhone, plain)
                else -> plain
            }
            // The reply is encrypted with the session key before unpair runs. Removing the pairing
            // first would leave no key for the reply.
            respondEncrypted(call, sessionKey, route, stablePhone, response)
            // If the send throws, the catch below handles it and unpair does not run.
            if (route == "unpair") store.unpair(stablePhone)
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            wLog("PairedSyncServer", "paired $route", error)
            call.respond(HttpStatusCode.InternalServerError)
        }
    }

    private suspend fun receiveBody(call: ApplicationCall): ByteArray? {
        // A request without Content-Length is rejected. Bodies over 16 MiB (16 × 1024 × 1024
        // bytes) are rejected too. Both end up as 403 in the callers.
        val length = call.request.contentLength() ?: return null
        if (length > 16_777_216L) return null
        // A failed read gives null, which callers answer with 403, the same as a missing or
        // oversized body.
        return runCatching { call.receive<ByteArray>() }.getOrNull()
    }

    private suspend fun respondEncrypted(
        call: ApplicationCall,
        key: ByteArray,
        route: String,
        phone: String,
        payload: ByteArray,
    ) {
        // The same key that opened the request seals the reply. request = true marks the reply
        // direction, and the route and phone id are bound as well.
        call.respondBytes(
            CryptoBox.encrypt(key, SyncProtocol.buildCanonicalMessage(route, request = true, phone), payload),
            ContentType.Application.OctetStream,
        )
    }

    /**
     * Supplies keys and per-phone actions. A null from findPairedKey or findLegacyKey means an
     * unknown phone, which the handlers answer with 403 or ignore, as multicast does.
     */
    interface PairingStore {
        /**
         * Null makes both pairing routes answer 410.
         */
        fun getIdentityKey(): ByteArray?

        suspend fun acceptPairing(payload: PhoneHello): ByteArray

        fun findPairedKey(stablePhone: String): ByteArray?

        suspend fun syncLibrary(stablePhone: String, payload: ByteArray): ByteArray

        fun getLocalName(): String

        fun findLegacyKey(stablePhone: String): ByteArray?

        suspend fun recordKnock(stablePhone: String)

        suspend fun listLogins(stablePhone: String, payload: ByteArray): ByteArray

        suspend fun unpair(stablePhone: String)
    }

    /** Serializes the reply sent for a knock, over HTTP or multicast. */
    private fun encodeKnockReply(stablePhone: String, canDisclose: Boolean): ByteArray {
        val name = store.getLocalName()
        // Summarises every stored login; the list does not depend on stablePhone.
        val logins = DeviceRegistry.loadLogins().map { it.summary() }
        return SyncProtocol.json.encodeToString(
            KnockReply.serializer(),
            KnockReply(stablePhone, name, logins, PeerStore.PORT, canDisclose),
        ).encodeToByteArray()
    }

    private fun startProbe() {
        val socket =
            try {
                // If the UDP socket cannot be bound, discovery is skipped and the HTTP server
                // keeps running.
                MulticastSocket(PeerStore.PORT)
            } catch (error: Exception) {
                wLog("PairedSyncServer", "probe socket unavailable", error)
                return
            }
        // Port 0 is a placeholder here, since joinGroup uses only the address.
        val group = InetSocketAddress(InetAddress.getByName("239.255.48.17"), 0)
        // If the interfaces cannot be listed, the list is empty. A join that fails on one
        // interface is skipped, so the socket is kept and the thread started even if it joined no
        // group.
        runCatching {
            NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) } ?: emptyList<NetworkInterface>()
        }.getOrDefault(emptyList())
            .filter { runCatching { it.isUp && it.supportsMulticast() && !it.isLoopback }.getOrDefault(false) }
            .forEach { runCatching { socket.joinGroup(group, it) } }
        probeSocket = socket
        // Daemon, so this thread alone does not keep the process alive. Ending it relies on stop
        // closing the socket.
        thread(isDaemon = true, name = "LibrarySync-Probe") { receiveProbes(socket) }
    }

    private fun handleProbe(socket: MulticastSocket, packet: DatagramPacket) {
        // The buffer is reused for every receive, so the datagram is copied out before it is
        // parsed.
        val data = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
        // Probes without this prefix are dropped silently, with no reply.
        val magic = SyncProtocol.requestMagic()
        // Layout is request magic, one length byte, that many id bytes, then the ciphertext. The
        // first check also needs the length byte plus at least one more byte.
        if (data.size <= magic.size + 1 || !data.copyOfRange(0, magic.size).contentEquals(magic)) return
        // Masking turns the signed byte into 0..255, so an id byte of 0xC8 reads as 200, not -56.
        val idLength = data[magic.size].toInt() and 0xff
        // An id of up to 255 bytes follows the length byte; anything after it is ciphertext.
        val idEnd = magic.size + 1 + idLength
        // At least one ciphertext byte must follow the id. With a 4-byte magic and a 10-byte id,
        // idEnd is 15 and the packet needs 16 bytes or more.
        if (data.size <= idEnd) return
        val stablePhone = data.copyOfRange(magic.size + 1, idEnd).decodeToString()
        val pairing = store.findPairedKey(stablePhone)
        // Paired key first, then the legacy key; an unknown id gets no reply.
        val key = pairing ?: store.findLegacyKey(stablePhone) ?: return
        val knockPlain =
            CryptoBox.decrypt(
                key,
                SyncProtocol.buildCanonicalMessage("probe", request = false, stablePhone),
                data.copyOfRange(idEnd, data.size),
            ) ?: return
        // Malformed JSON throws here, and receiveProbes catches it.
        val knock = SyncProtocol.json.decodeFromString(Knock.serializer(), knockPlain.decodeToString())
        val encoded = CryptoBox.encrypt(
            key,
            SyncProtocol.buildCanonicalMessage("probe", request = true, stablePhone),
            encodeKnockReply(knock.device, canDisclose = pairing == null),
        )
        // The reply magic lets the phone tell a reply from another probe on the same group.
        val reply = SyncProtocol.replyMagic() + encoded
        // The reply goes straight to the sender's address, not to the group.
        socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
    }

    private fun receiveProbes(socket: MulticastSocket) {
        // Datagrams longer than 4096 bytes are truncated by receive, so a long probe fails to
        // decrypt and gets no answer.
        val buffer = ByteArray(4096)
        // After stop closes the socket, receive throws SocketException, or this check fails, and
        // either way the loop ends.
        while (!socket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (_: SocketException) {
                // The thread ends here on any SocketException, not only one caused by stop.
                return
            }
            try {
                // Errors from one packet, including malformed JSON, are caught here so they do not
                // end the loop.
                handleProbe(socket, packet)
            } catch (error: Throwable) {
                // A failed answer is logged; the loop keeps listening.
                wLog("PairedSyncServer", "probe answer failed", error)
            }
        }
    }

    /**
     * Called only through the lazy deviceName field.
     */
    private fun createDeviceName(): DeviceName = DeviceRegistry.deviceName()

    /** Fails the start when port 48517 can't be bound. */
    private fun portProbe() = check(isPortAvailable()) { "LoginSync: port 48517 is already in use" }
}
