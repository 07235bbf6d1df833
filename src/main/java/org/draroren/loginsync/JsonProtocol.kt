/*
 * Shared parts of the JSON protocol served under ROOT_URL: route names, the welcome text, and the
 * turning of a ProtocolException into a 400 reply. It also holds the checks a signed request
 * faces: an HMAC signature, a timestamp inside a five-minute window, a nonce not seen before, and
 * a per-device rate count. Each check signals failure by throwing ProtocolException or by
 * returning a flag. Replies to a phone are encrypted to its RSA public key by DbXEncryption.
 */
package org.draroren.loginsync

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import kotlinx.serialization.Serializable

const val ROOT_URL = "/loginsync"
const val PAIR_HELLO_URL = "pair-hello"
const val PAIR_URL = "pair"
const val SYNC_URL = "sync"
const val UNPAIR_URL = "unpair"
const val LOGINS_URL = "logins"

/** The one Json both protocols use. */
val json get() = SyncProtocol.json

fun sendWelcomeMessage() = "LoginSync on ${DeviceRegistry.loadConfig().deviceName}"

/** Runs a handler; a ProtocolException is answered 400 with its message. */
suspend fun wrapResponse(call: ApplicationCall, handler: suspend () -> Unit) {
    // Only ProtocolException is caught, so any other exception leaves this method unchanged. A
    // null message gives an empty body.
    try {
        handler()
    } catch (error: ProtocolException) {
        call.respondText(error.message.orEmpty(), status = HttpStatusCode.BadRequest)
    }
}

class ProtocolException(message: String) : Exception(message)

object PeerStore {
    const val PORT = 48517
}

object KnockHandler {
    /** Answered to an unknown device, or to a paired one calling from another address. */
    val NOT_PAIRED_RESPONSE = HttpStatusCode.Forbidden
}

object Log {
    fun info(message: String) = System.err.println("I/$message")

    fun warn(message: String) = System.err.println("W/$message")
}

object RequestSigner {
    /** HMAC-SHA256 over deviceId, timestamp, nonce and body, one per line, Base64 encoded. */
    private fun sign(secret: ByteArray, deviceId: String, timestamp: Long, nonce: String, body: String): String {
        // Example: device d, timestamp 100, nonce n and an empty body are joined by newlines, and
        // that text is the message the MAC covers. The key is the caller's secret.
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        return Base64.getEncoder().encodeToString(mac.doFinal("$deviceId\n$timestamp\n$nonce\n$body".encodeToByteArray()))
    }

    fun verify(secret: ByteArray, deviceId: String, timestamp: Long, nonce: String, body: String, signature: String) {
        val expected = sign(secret, deviceId, timestamp, nonce, body).encodeToByteArray()
        // MessageDigest.isEqual takes the same time wherever the bytes first differ. A signature
        // of another length also fails.
        if (!MessageDigest.isEqual(expected, signature.encodeToByteArray())) throw ProtocolException("bad signature")
    }
}

internal object RequestReplay {
    /** Seconds a request's timestamp may lie before or after this desktop's clock. */
    private const val WINDOW = 300L
    private val seen = ConcurrentHashMap<String, Long>()

    private fun now() = System.currentTimeMillis() / 1000

    /**
     * abs makes old and future timestamps both fail. Example: with the clock at 1000, timestamp
     * 700 passes (a gap of exactly 300), but 699 and 1301 fail.
     */
    fun isFutureOrExpired(ts: Long) = abs(now() - ts) > WINDOW

    /** False when this device's nonce was already seen inside the window. */
    fun recordAndCheck(rx: PairedSyncServer.RequestBody, deviceId: String): Boolean {
        // Drops nonces whose timestamp is older than twice the window. A request carrying such a
        // timestamp already fails isFutureOrExpired, so its nonce need not be kept.
        seen.values.removeIf { it < now() - 2 * WINDOW }
        // Keys combine device and nonce, so two devices may use the same nonce. putIfAbsent is
        // atomic, so of two equal concurrent requests only one gets true.
        return seen.putIfAbsent("$deviceId\n${rx.nonce}", rx.timestamp) == null
    }
}

object RequestRateLimiter {
    private val counters = ConcurrentHashMap<String, Pair<Long, Int>>()

    /** Counts a device's requests per scope and bucket; past the limit it throws ProtocolException. */
    fun check(deviceId: String, scope: String, bucket: String, limit: Int) {
        val span = if (bucket == "pair_daily") 86_400_000L else 60_000L
        val now = System.currentTimeMillis()
        // Uses fixed windows: a day for the bucket named pair_daily, and a minute for every other
        // bucket. A new key starts at (now, 1). An existing key restarts once its span has passed
        // since the window began; otherwise its count grows. Refused calls are counted too.
        // Example, limit 30: the 31st call in the minute throws.
        val (_, count) = counters.merge("$deviceId/$scope/$bucket", now to 1) { old, _ ->
            if (now - old.first >= span) now to 1 else old.first to old.second + 1
        }!!
        if (count > limit) throw ProtocolException("rate limit exceeded")
    }
}

object DbXEncryption {
    /**
     * Encrypts to the phone's public key (Base64 X.509 RSA): a fresh AES-256-GCM key wrapped with
     * RSA-OAEP. Text out: Base64 of the wrapped key, the 12-byte nonce and the ciphertext, joined by ':'.
     */
    fun encryptString(plain: String, pubkey: String): String {
        // Each call draws a new AES key and nonce, so the same text never gives the same output.
        // Only the holder of the RSA private key can unwrap the AES key.
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(pubkey)))
        val aesKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val wrapped = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
            .apply { init(Cipher.WRAP_MODE, publicKey) }.wrap(aesKey)
        val sealed = Cipher.getInstance("AES/GCM/NoPadding")
            .apply { init(Cipher.ENCRYPT_MODE, aesKey, GCMParameterSpec(128, nonce)) }.doFinal(plain.encodeToByteArray())
        return listOf(wrapped, nonce, sealed).joinToString(":") { Base64.getEncoder().encodeToString(it) }
    }
}

sealed interface Result {
    @Serializable
    data class WithBody(val body: EncryptedBody) : Result
}

@Serializable
data class EncryptedBody(val data: String)

@Serializable
data class PublicPairInfo(val ok: Boolean, val deviceName: String, val port: Int)

@Serializable
data class Update(val timestamp: Long, val logins: List<Login>)
