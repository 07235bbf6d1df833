package org.draroren.loginsync

import com.maxrave.common.logging.d
import com.maxrave.common.logging.wLog
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.contentLength
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlin.concurrent.thread

/**
 * Local HTTP listener for encrypted sync with paired phones, plus a multicast responder that
 * answers discovery probes. Requests carry the stable phone id in `X-DraroRen-Phone`; the
 * identity key is used only while the store exposes one.
 */
internal class PairedSyncServer(private val store: PairingStore) {
    private var server: EmbeddedServer<*, *>? = null

    private var probeSocket: MulticastSocket? = null

    private val deviceName by lazy { createDeviceName() }

    suspend fun start() {
        if (server != null) return

        withContext(Dispatchers.IO) { portProbe() }

        val embedded =
            embeddedServer(CIO, port = 48517, host = "0.0.0.0") {
                routing {
                    post(SyncProtocol.versionedPath("pair-hello")) { handlePair(call, "pair-hello") }
                    post(SyncProtocol.versionedPath("pair")) { handlePair(call, "pair") }
                    post(SyncProtocol.versionedPath("knock")) { handleKnock(call) }
                    post(SyncProtocol.versionedPath("sync")) { handleAuthenticated(call, "sync") }
                    post(SyncProtocol.versionedPath("unpair")) { handleAuthenticated(call, "unpair") }
                    post(SyncProtocol.versionedPath("logins")) { handleAuthenticated(call, "logins") }
                }
            }

        withContext(Dispatchers.IO) { startServerSuspend(embedded) }
        // The field is set only after the engine has started, so a failed start leaves start
        // callable again.
        server = embedded
        startProbe()
        d("PairedSyncServer", "listening on 48517")
    }

    suspend fun stop() {
        // Closing the socket makes the blocked receive throw SocketException, which ends the probe
        // thread.
        probeSocket?.close()
        probeSocket = null
        val embedded = server ?: return
        // The field is cleared before shutdown, so a later start builds a new server.
        server = null
        // NonCancellable lets the engine finish stopping even if the caller is cancelled.
        withContext(NonCancellable + Dispatchers.IO) { stopServerSuspend(embedded) }
        d("PairedSyncServer", "stopped")
    }

    /**
     * Answers an encrypted knock from a paired phone or from one known only by its legacy key;
     * a knock under the legacy key is recorded after the reply.
     */
    private suspend fun handleKnock(call: ApplicationCall) {
        val stablePhone = call.request.headers["X-DraroRen-Phone"]
        if (stablePhone == null) {
            call.respond(HttpStatusCode.Forbidden)
            return
        }
        val pairing = store.findPairedKey(stablePhone)
        val phoneKey = pairing ?: store.findLegacyKey(stablePhone)
        if (phoneKey == null) {
            call.respond(HttpStatusCode.Forbidden)
            return
        }

        val body = receiveBody(call)
        val plain =
            body?.let {
                CryptoBox.decrypt(phoneKey, SyncProtocol.buildCanonicalMessage("knock", request = false, stablePhone), it)
            }
        val knock =
            plain?.let {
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
            val payload = SyncProtocol.json.decodeFromString(PhoneHello.serializer(), plain.decodeToString())
            // pair-hello only introduces the desktop. Only pair calls acceptPairing and returns
            // the phone key, port and logins.
            val response = if (route == "pair-hello") {
                SyncProtocol.json.encodeToString(
                    DesktopHello.serializer(),
                    DesktopHello(store.getLocalName(), deviceName.label, deviceName.id),
                )
            } else {
                val phoneKey = store.acceptPairing(payload)
                SyncProtocol.json.encodeToString(
                    PairGrant.serializer(),
                    PairGrant(
                        store.getLocalName(),
                        deviceName.label,
                        deviceName.id,
                        HexCodec.toHex(phoneKey),
                        48517,
                        withContext(Dispatchers.IO) { listLoginsSuspend() }
                            .map { summary -> summary.summary() },
                    ),
                )
            }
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
            val response = when (route) {
                "sync" -> {
                    // A null from decompress is answered with 413, not 403.
                    val payload = SyncProtocol.decompress(plain) ?: run {
                        call.respond(HttpStatusCode.PayloadTooLarge)
                        return
                    }
                    SyncProtocol.compress(store.syncLibrary(stablePhone, payload))
                }
                "logins" -> store.listLogins(stablePhone, plain)
                else -> plain
            }
            // The reply is encrypted with the session key before unpair runs. Removing the pairing
            // first would leave no key for the reply.
            respondEncrypted(call, sessionKey, route, stablePhone, response)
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
        return runCatching { call.receive<ByteArray>() }.getOrNull()
    }

    private suspend fun respondEncrypted(
        call: ApplicationCall,
        key: ByteArray,
        route: String,
        phone: String,
        payload: ByteArray,
    ) {
        call.respondBytes(
            CryptoBox.encrypt(key, SyncProtocol.buildCanonicalMessage(route, request = true, phone), payload),
            ContentType.Application.OctetStream,
        )
    }

    interface PairingStore {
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
        val logins = AppRegistry.entries().map { it.summary() }
        return SyncProtocol.json.encodeToString(
            KnockReply.serializer(),
            KnockReply(stablePhone, name, logins, 48517, canDisclose),
        ).encodeToByteArray()
    }

    private fun startProbe() {
        val socket =
            try {
                // If the UDP socket cannot be bound, discovery is skipped and the HTTP server
                // keeps running.
                MulticastSocket(48517)
            } catch (error: Exception) {
                wLog("PairedSyncServer", "probe socket unavailable", error)
                return
            }
        // Port 0 is a placeholder here, since joinGroup uses only the address.
        val group = InetSocketAddress(InetAddress.getByName("239.255.48.17"), 0)
        runCatching {
            NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) } ?: emptyList<NetworkInterface>()
        }.getOrDefault(emptyList())
            .filter { runCatching { it.isUp && it.supportsMulticast() && !it.isLoopback }.getOrDefault(false) }
            .forEach { runCatching { socket.joinGroup(group, it) } }
        probeSocket = socket
        thread(isDaemon = true, name = "LibrarySync-Probe") { receiveProbes(socket) }
    }

    private fun handleProbe(socket: MulticastSocket, packet: DatagramPacket) {
        // The buffer is reused for every receive, so the datagram is copied out before it is
        // parsed.
        val data = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
        val magic = SyncProtocol.requestMagic()
        // Layout is request magic, one length byte, that many id bytes, then the ciphertext. The
        // first check also needs the length byte plus at least one more byte.
        if (data.size <= magic.size + 1 || !data.copyOfRange(0, magic.size).contentEquals(magic)) return
        // Masking turns the signed byte into 0..255, so an id byte of 0xC8 reads as 200, not -56.
        val idLength = data[magic.size].toInt() and 0xff
        val idEnd = magic.size + 1 + idLength
        // At least one ciphertext byte must follow the id. With a 4-byte magic and a 10-byte id,
        // idEnd is 15 and the packet needs 16 bytes or more.
        if (data.size <= idEnd) return
        val stablePhone = data.copyOfRange(magic.size + 1, idEnd).decodeToString()
        val transmitting = store.findPairedKey(stablePhone)
        val key = transmitting ?: store.findLegacyKey(stablePhone) ?: return
        val knockPlain =
            CryptoBox.decrypt(
                key,
                SyncProtocol.buildCanonicalMessage("probe", request = false, stablePhone),
                data.copyOfRange(idEnd, data.size),
            ) ?: return
        val knock = SyncProtocol.json.decodeFromString(Knock.serializer(), knockPlain.decodeToString())
        val encoded = CryptoBox.encrypt(
            key,
            SyncProtocol.buildCanonicalMessage("probe", request = true, stablePhone),
            encodeKnockReply(knock.device, canDisclose = transmitting == null),
        )
        val reply = SyncProtocol.replyMagic() + encoded
        // The reply goes straight to the sender's address, not to the group.
        socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
    }

    private fun receiveProbes(socket: MulticastSocket) {
        val buffer = ByteArray(4096)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (_: SocketException) {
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

    private fun createDeviceName(): DeviceName = AppRegistry.deviceName()
}
