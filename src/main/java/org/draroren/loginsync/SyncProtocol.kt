/*
 * Building blocks of the v2 protocol: versioned paths, gzip with a size cap for sync payloads, and
 * four-byte magics that open UDP discovery datagrams. It also builds AES-256-GCM boxes whose
 * associated data is the canonical message, which binds each box to a route, a direction and a
 * phone. Example: route pair, request true and an empty phone give loginsync/v2, pair, request and
 * an empty line, joined by newlines. A box sealed under one route, direction or phone fails to
 * open under another.
 */
package org.draroren.loginsync

import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

object SyncProtocol {
    /** The largest sync payload accepted once decompressed. */
    private const val MAX_PAYLOAD = 16 * 1024 * 1024

    val json = Json { ignoreUnknownKeys = true }

    fun versionedPath(route: String) = "/v2/$route"

    /** The bytes that bind a box to its route, direction and phone. */
    fun buildCanonicalMessage(route: String, request: Boolean, phone: String) =
        "loginsync/v2\n$route\n${if (request) "request" else "response"}\n$phone".encodeToByteArray()

    /**
     * decompress reads one byte past MAX_PAYLOAD, which tells an oversized payload apart without
     * inflating all of it. Input that isn't gzip throws instead of giving null.
     */
    fun compress(data: ByteArray): ByteArray =
        ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(data) } }.toByteArray()

    /** Null when the payload decompresses past MAX_PAYLOAD. */
    fun decompress(data: ByteArray): ByteArray? =
        GZIPInputStream(data.inputStream()).use { it.readNBytes(MAX_PAYLOAD + 1) }.takeIf { it.size <= MAX_PAYLOAD }

    fun requestMagic() = "LSQ1".encodeToByteArray()

    fun replyMagic() = "LSR1".encodeToByteArray()
}

/** AES-256-GCM boxes: a random 12-byte nonce, then the ciphertext. */
object CryptoBox {
    private val random = SecureRandom()

    private fun cipher(mode: Int, key: ByteArray, aad: ByteArray, nonce: ByteArray) =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(aad)
        }

    fun encrypt(key: ByteArray, aad: ByteArray, plain: ByteArray): ByteArray {
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        // A box is 12 nonce bytes, then the ciphertext with its 16-byte tag.
        return nonce + cipher(Cipher.ENCRYPT_MODE, key, aad, nonce).doFinal(plain)
    }

    /** Null on any failure: a short box, a wrong key or a tampered one. */
    fun decrypt(key: ByteArray, aad: ByteArray, box: ByteArray): ByteArray? = runCatching {
        // copyOf pads a box shorter than 12 bytes with zeros. The negative length then throws, and
        // runCatching turns that into null.
        cipher(Cipher.DECRYPT_MODE, key, aad, box.copyOf(12)).doFinal(box, 12, box.size - 12)
    }.getOrNull()
}

object HexCodec {
    fun toHex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}

@Serializable
data class Knock(val device: String)

@Serializable
data class KnockReply(val stablePhone: String, val name: String, val logins: List<String>, val port: Int, val canDisclose: Boolean)

@Serializable
data class PhoneHello(val stablePhone: String, val name: String)

@Serializable
data class DesktopHello(val name: String, val label: String, val id: String)

@Serializable
data class PairGrant(
    val name: String,
    val label: String,
    val id: String,
    val phoneKey: String,
    val port: Int,
    val logins: List<String>,
)

data class DeviceName(val label: String, val id: String)
