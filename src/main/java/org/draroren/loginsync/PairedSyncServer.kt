package org.draroren.loginsync

import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

/**
 * HTTP listener on port 48517. Every request other than the knock and the pairing
 * routes must pass:
 *   - paired device match (by body.deviceId, verified against the request's remote address)
 *   - HMAC signature verification
 *   - timestamp freshness check
 *   - per-device rate limit
 *   - nonce replay check
 */
class PairedSyncServer {

    private var server: EmbeddedServer<*, *>? = null

    /** Starts the listener and returns the port it was bound to. */
    fun start(port: Int): Int {
        if (server != null) return port

        val candidate = if (port in 0..0xFFFF) port else 48517
        val (engine, boundPort) = if (candidate != 0 && isPortAvailable()) {
            createEngine(candidate) to candidate
        } else {
            Log.warn("LoginSync: preferred port $candidate unavailable, using ephemeral port")
            // 0 lets the engine pick a free port
            createEngine(0) to candidate
        }

        runBlocking { engine.startSuspend(wait = false) }
        this.server = engine
        Log.info("LoginSync: HTTP listening on http://0.0.0.0:$boundPort$ROOT_URL")
        return boundPort
    }

    fun stop() {
        val s = server ?: return
        runBlocking { s.stopSuspend(gracePeriodMillis = 0, timeoutMillis = 1000) }
        server = null
        Log.info("LoginSync: HTTP server stopped")
    }

    fun getPort(): Int = PeerStore.PORT

    /** Probes whether port 48517 can be bound. */
    private fun isPortAvailable(): Boolean = try {
        runBlocking {
            ServerSocket().use { socket ->
                socket.reuseAddress = true
                socket.bind(InetSocketAddress(48517))
            }
        }
        true
    } catch (_: Exception) {
        false
    }

    private fun createEngine(port: Int): EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration> {
        return embeddedServer(CIO, port = port) {
            routing {
                route(ROOT_URL) {
                    post(PAIR_HELLO_URL) { handlePair(call, body = "pair-hello") }
                    post(PAIR_URL) { handlePair(call, body = "pair") }

                    get { handleKnock(call) }

                    post(SYNC_URL) { handleAuthenticated(call, "sync") }
                    post(UNPAIR_URL) { handleAuthenticated(call, "unpair") }
                    post(LOGINS_URL) { handleAuthenticated(call, "logins") }
                }
            }
        }
    }

    private suspend fun handleKnock(call: ApplicationCall) {
        call.respond(sendWelcomeMessage())
    }

    private suspend fun handlePair(call: ApplicationCall, body: String) {
        wrapResponse(call) {
            val rx = call.receive<RequestBody>()
            when (body) {
                "pair-hello" -> {
                    val cfg = DeviceRegistry.loadConfig()
                    call.respond(PublicPairInfo(ok = true, deviceName = cfg.deviceName, port = PeerStore.PORT))
                }
                "pair" -> {
                    val deviceId = rx.deviceId ?: throw ProtocolException("missing deviceId")
                    val pubkey = rx.pubkey ?: throw ProtocolException("missing pubkey")
                    DeviceRegistry.register(deviceId, pubkey, rx.deviceName)
                    call.respond(Result.WithBody(EncryptedBody("")))
                }
            }
        }
    }

    private suspend fun handleAuthenticated(call: ApplicationCall, action: String) {
        wrapResponse(call) {
            val rx = call.receive<RequestBody>()
            val deviceId = rx.deviceId ?: throw ProtocolException("missing deviceId")
            val device = requireKnownDevice(call, deviceId) ?: return@wrapResponse

            requireFreshTimestamp(rx.timestamp)
            requireValidSignature(rx, device)
            requireRateLimit(deviceId)
            requireNoReplay(rx, deviceId)

            when (action) {
                "unpair" -> {
                    DeviceRegistry.remove(deviceId)
                    call.respond(Result.WithBody(EncryptedBody("")))
                }
                "sync" -> {
                    val logins = loadLogins()
                    val update = Update(timestamp = Clock.System.now().epochSeconds, logins = logins)
                    call.respond(Result.WithBody(EncryptedBody(DbXEncryption.encryptString(json.encodeToString(update), device.pubkey))))
                }
                "logins" -> {
                    val logins = loadLogins()
                    call.respond(Result.WithBody(EncryptedBody(DbXEncryption.encryptString(json.encodeToString(logins), device.pubkey))))
                }
            }
        }
    }

    private suspend fun loadLogins() = withContext(Dispatchers.IO) { DeviceRegistry.loadLogins() }

    private suspend fun requireKnownDevice(call: ApplicationCall, deviceId: String): Device? {
        val remoteIp = call.request.local.remoteAddress ?: return null
        val device = DeviceRegistry.getPeerById(deviceId) ?: run {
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
        RequestRateLimiter.check(deviceId, "core", "pair_window", 30)
        RequestRateLimiter.check(deviceId, "core", "pair_daily", 2000)
    }

    private fun requireNoReplay(rx: RequestBody, deviceId: String) {
        if (!RequestReplay.recordAndCheck(rx, deviceId)) {
            throw ProtocolException("replay detected")
        }
    }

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
}
