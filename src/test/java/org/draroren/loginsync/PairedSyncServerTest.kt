/*
 * Runs the real server with DeviceRegistry end to end, with a fresh data directory for each test,
 * and drives it over HTTP with java.net.http and over UDP. JsonPhone plays a phone of the JSON
 * protocol: an RSA key pair, HMAC-signed requests, and the unwrapping of encrypted replies.
 * EncryptedPhone plays a v2 phone that seals bodies with CryptoBox, under the pairing key until
 * pair() swaps in the key the desktop granted. Start and stop run around every test, so 48517 must
 * be free again each time. The loginsync.dir property, RequestReplay and RequestRateLimiter are
 * shared by every test in the process.
 */
package org.draroren.loginsync

import java.io.ByteArrayInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

class PairedSyncServerTest {
    private val http = HttpClient.newHttpClient()
    /**
     * The default Json, unlike the program's, refuses unknown keys, so a reply with an extra field
     * fails to decode.
     */
    private val json = Json
    private val b64 = Base64.getEncoder()
    private val logins = listOf(Login("example.com", "ann", "s3cret"), Login("mail.example.org", "bob", "hunter2"))
    private lateinit var server: PairedSyncServer
    private lateinit var identityKey: ByteArray

    /** Starts the program as main does, on a data directory of its own holding two logins. */
    @BeforeTest
    fun start() = runBlocking {
        val dir = Files.createTempDirectory("loginsync").toFile()
        // DeviceRegistry reads this property on every access, so all its files move to the new
        // directory.
        System.setProperty("loginsync.dir", dir.path)
        dir.resolve("logins.json").writeText(json.encodeToString(logins))
        // Kept to sign JSON pairing requests and to serve as each EncryptedPhone's first key.
        identityKey = DeviceRegistry.createIdentityKey()
        server = PairedSyncServer(DeviceRegistry).also { it.start() }
    }

    /** For what the server does after its reply has been sent. */
    private fun eventually(check: () -> Boolean) = assertTrue((1..100).any { check() || run { Thread.sleep(20); false } })

    @AfterTest
    fun stop() = runBlocking { server.stop() }

    /**
     * A null body sends a GET. The phone header is set only when given, and the v2 routes need it.
     */
    private fun send(path: String, body: ByteArray?, phone: String? = null, port: Int = 48517) = http.send(
        HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path")).header("Content-Type", "application/json").apply {
            phone?.let { header("X-DraroRen-Phone", it) }
            if (body == null) GET() else POST(BodyPublishers.ofByteArray(body))
        }.build(),
        BodyHandlers.ofByteArray(),
    )

    // The JSON protocol

    private fun sha256(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data)

    private inner class JsonPhone(val id: String = UUID.randomUUID().toString()) {
        // The pubkey is Base64 X.509, the form DbXEncryption.encryptString decodes.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val pubkey: String = b64.encodeToString(keys.public.encoded)

        fun signature(secret: ByteArray, ts: Long, nonce: String, body: String = "") =
            b64.encodeToString(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal("$id\n$ts\n$nonce\n$body".encodeToByteArray()))

        /** Signed with the pairing key, over the pubkey. */
        fun pair(secret: ByteArray = identityKey, ts: Long = System.currentTimeMillis() / 1000) = send(
            "$ROOT_URL/pair",
            """{"deviceId":"$id","timestamp":$ts,"nonce":"n","signature":"${signature(secret, ts, "n", pubkey)}","pubkey":"$pubkey"}""".encodeToByteArray(),
        )

        // signature joins its fields in the same layout as RequestSigner.sign. pair signs the
        // pubkey itself with the pairing key, while this signs an empty body with SHA-256 of the
        // pubkey, which is Device.secret. Passing another phone's pubkey gives a signature the
        // desktop rejects.
        fun signed(route: String, ts: Long = System.currentTimeMillis() / 1000, nonce: String = UUID.randomUUID().toString(), key: String = pubkey) =
            send("$ROOT_URL/$route", """{"deviceId":"$id","timestamp":$ts,"nonce":"$nonce","signature":"${signature(sha256(key.encodeToByteArray()), ts, nonce)}"}""".encodeToByteArray())

        // Reverses DbXEncryption.encryptString: it splits on ':', unwraps the AES key with the RSA
        // private key, then opens the GCM part.
        fun decrypt(body: ByteArray): String {
            val data = json.decodeFromString<Result.WithBody>(body.decodeToString()).body.data
            val (wrapped, nonce, sealed) = data.split(":").map { Base64.getDecoder().decode(it) }
            val rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding").apply { init(Cipher.UNWRAP_MODE, keys.private as PrivateKey) }
            val aes = rsa.unwrap(wrapped, "AES", Cipher.SECRET_KEY) as SecretKey
            return Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.DECRYPT_MODE, aes, GCMParameterSpec(128, nonce)) }.doFinal(sealed).decodeToString()
        }
    }

    @Test
    fun `knock answers the welcome on both protocols`() {
        assertEquals("LoginSync on ${DeviceRegistry.getLocalName()}", send(ROOT_URL, null).body().decodeToString())
        val phone = EncryptedPhone().apply { pair() }
        assertEquals(phone.id, json.decodeFromString<KnockReply>(phone.call("knock", """{"device":"${phone.id}"}""")).stablePhone)
    }

    @Test
    fun `stop frees both ports and start binds them again`() = runBlocking {
        server.stop()
        // Binding 48517 over both TCP and UDP shows that stop released both. Each socket closes at
        // once so that start can bind again.
        ServerSocket(48517).close()
        DatagramSocket(48517).close()
        server.start()
        assertEquals(200, send(ROOT_URL, null).statusCode())
    }

    @Test
    fun `start port binds the port given, falls back to an ephemeral port while 48517 is taken, start fails`() = runBlocking {
        // Port 0 asks the system for a free port, which is closed again so the server can take it.
        val free = ServerSocket(0).use { it.localPort }
        val given = PairedSyncServer(DeviceRegistry)
        assertEquals(free, given.start(free))
        given.stop()
        val other = PairedSyncServer(DeviceRegistry)
        // The server from start() still holds 48517 here, so this start falls back to an ephemeral
        // port. Even so, getPort still reports 48517, and start() without a port throws.
        val port = other.start(48517)
        assertNotEquals(48517, port)
        assertEquals(200, send(ROOT_URL, null, port = port).statusCode())
        assertEquals(48517, other.getPort())
        other.stop()
        assertFailsWith<IllegalStateException> { PairedSyncServer(DeviceRegistry).start() }
        // Makes the runBlocking body end in Unit rather than in the exception that assertFailsWith
        // returns.
        Unit
    }

    @Test
    fun `pair hello answers the desktop's name and port`() {
        val info = json.decodeFromString<PublicPairInfo>(send("$ROOT_URL/pair-hello", """{"timestamp":0}""".encodeToByteArray()).body().decodeToString())
        assertEquals(PublicPairInfo(true, DeviceRegistry.getLocalName(), 48517), info)
    }

    @Test
    fun `pair registers the phone with its address, only when signed with the pairing key`() {
        val phone = JsonPhone()
        // Signed with SHA-256 of the pairing key instead of the key itself, so the request is
        // refused with 400 and nothing is stored.
        assertEquals(400, phone.pair(secret = sha256(identityKey)).statusCode())
        assertNull(DeviceRegistry.getPeerById(phone.id))
        assertEquals(200, phone.pair().statusCode())
        val device = assertNotNull(DeviceRegistry.getPeerById(phone.id))
        // The address is the one the request came from.
        assertEquals(phone.pubkey to "127.0.0.1", device.pubkey to device.addr)
    }

    @Test
    fun `sync answers an update encrypted to the phone`() {
        val phone = JsonPhone().apply { pair() }
        assertEquals(logins, json.decodeFromString<Update>(phone.decrypt(phone.signed("sync").body())).logins)
    }

    @Test
    fun `logins answers the logins encrypted to the phone`() {
        val phone = JsonPhone().apply { pair() }
        assertEquals(logins, json.decodeFromString<List<Login>>(phone.decrypt(phone.signed("logins").body())))
    }

    @Test
    fun `unpair removes the phone`() {
        val phone = JsonPhone().apply { pair() }
        assertEquals(200, phone.signed("unpair").statusCode())
        assertNull(DeviceRegistry.getPeerById(phone.id))
    }

    @Test
    fun `signed requests are refused by each check`() {
        assertEquals(403, JsonPhone().signed("logins").statusCode())
        val moved = JsonPhone().apply { pair() }
        // Same keys, new address: the valid signature still gets 403.
        DeviceRegistry.register(moved.id, moved.pubkey, null, "127.0.0.2")
        assertEquals(403, moved.signed("logins").statusCode())
        val phone = JsonPhone().apply { pair() }
        // An hour either side is far outside the 300-second window.
        assertEquals(400, phone.signed("logins", ts = System.currentTimeMillis() / 1000 - 3600).statusCode())
        assertEquals(400, phone.signed("logins", ts = System.currentTimeMillis() / 1000 + 3600).statusCode())
        assertEquals(400, phone.signed("logins", key = JsonPhone().pubkey).statusCode())
        // The other requests use random nonces, so only this pair shares one: the first passes,
        // and the repeat gets 400.
        assertEquals(200, phone.signed("logins", nonce = "once").statusCode())
        assertEquals(400, phone.signed("logins", nonce = "once").statusCode())
    }

    @Test
    fun `the rate limit refuses past its count inside the window`() {
        repeat(30) { RequestRateLimiter.check("limited", "core", "pair_window", 30) }
        assertFailsWith<ProtocolException> { RequestRateLimiter.check("limited", "core", "pair_window", 30) }
        // Counters are keyed by device, so other is counted apart from limited.
        RequestRateLimiter.check("other", "core", "pair_window", 30)
    }

    // The encrypted protocol

    private inner class EncryptedPhone(val id: String = UUID.randomUUID().toString()) {
        /**
         * The pairing key serves the pair routes, and pair() then replaces it with the granted
         * phone key.
         */
        var key = identityKey

        /**
         * The phone seals with request false and opens replies with request true. The pair routes
         * pass an empty phone.
         */
        fun box(route: String, plain: ByteArray, phone: String = id) =
            CryptoBox.encrypt(key, SyncProtocol.buildCanonicalMessage(route, request = false, phone), plain)

        fun open(route: String, reply: ByteArray, phone: String = id) =
            assertNotNull(CryptoBox.decrypt(key, SyncProtocol.buildCanonicalMessage(route, request = true, phone), reply))

        fun pairing(route: String) =
            send(SyncProtocol.versionedPath(route), box(route, """{"stablePhone":"$id","name":"Pixel"}""".encodeToByteArray(), ""))

        /**
         * Reads the granted key from the registry rather than from the grant. A test compares the
         * two in hex.
         */
        fun pair() = json.decodeFromString<PairGrant>(open("pair", pairing("pair").body(), "").decodeToString())
            .also { key = DeviceRegistry.findPairedKey(id)!! }

        fun raw(route: String, plain: ByteArray) = send(SyncProtocol.versionedPath(route), box(route, plain), id)

        fun call(route: String, plain: String) = open(route, raw(route, plain.encodeToByteArray()).body()).decodeToString()
    }

    @Test
    fun `encrypted pair hello answers the desktop hello, and 410 without an identity key`() {
        val hello = json.decodeFromString<DesktopHello>(EncryptedPhone().run { open("pair-hello", pairing("pair-hello").body(), "") }.decodeToString())
        assertEquals(DesktopHello(DeviceRegistry.getLocalName(), DeviceRegistry.deviceName().label, DeviceRegistry.deviceName().id), hello)
        // Points at a directory without identity.key. The next test's start sets the property
        // again.
        System.setProperty("loginsync.dir", Files.createTempDirectory("empty").toString())
        assertEquals(410, EncryptedPhone().pairing("pair-hello").statusCode())
    }

    @Test
    fun `encrypted pair grants a phone key and lists the logins`() {
        val phone = EncryptedPhone()
        val grant = phone.pair()
        assertEquals(HexCodec.toHex(phone.key), grant.phoneKey)
        // Summaries come in stored order, followed by the port.
        assertEquals(listOf("ann@example.com", "bob@mail.example.org", "48517"), grant.logins + grant.port.toString())
    }

    @Test
    fun `a phone known by its legacy key knocks and is recorded`() {
        val legacy = JsonPhone().apply { pair() }
        // Two hashes of the pubkey, which is how findLegacyKey derives the legacy key.
        val phone = EncryptedPhone(legacy.id).apply { key = sha256(sha256(legacy.pubkey.encodeToByteArray())) }
        assertTrue(json.decodeFromString<KnockReply>(phone.call("knock", """{"device":"${legacy.id}"}""")).canDisclose)
        // The knock time is written after the reply, so eventually polls: up to 100 checks with a
        // 20 ms sleep after each miss, about two seconds in all.
        eventually { DeviceRegistry.getPeerById(legacy.id)?.knockedAt != null }
    }

    @Test
    fun `encrypted sync merges the phone's logins, and 413 past the cap`() {
        val phone = EncryptedPhone().apply { pair() }
        val added = Login("git.example.net", "cy", "pw")
        // A new login plus a copy of the first stored one. The merge keeps the desktop's copy and
        // appends cy.
        val sent = SyncProtocol.compress(json.encodeToString(listOf(added, logins[0])).encodeToByteArray())
        val reply = SyncProtocol.decompress(phone.open("sync", phone.raw("sync", sent).body()))!!.decodeToString()
        assertEquals(logins + added, json.decodeFromString<List<Login>>(reply))
        assertEquals(logins + added, DeviceRegistry.loadLogins())
        // 17 shl 20 zero bytes (17,825,792) compress small but inflate past the cap of 16,777,216,
        // so the answer is 413.
        assertEquals(413, phone.raw("sync", SyncProtocol.compress(ByteArray(17 shl 20))).statusCode())
    }

    @Test
    fun `encrypted logins answers the logins`() {
        val phone = EncryptedPhone().apply { pair() }
        assertEquals(logins, json.decodeFromString<List<Login>>(phone.call("logins", "{}")))
    }

    @Test
    fun `encrypted unpair answers, then the pairing is gone`() {
        val phone = EncryptedPhone().apply { pair() }
        // The reply echoes the body. Removal happens after it, hence the polling.
        assertEquals("bye", phone.call("unpair", "bye"))
        eventually { DeviceRegistry.findPairedKey(phone.id) == null }
    }

    @Test
    fun `encrypted routes answer 403 without header, key or length`() {
        val phone = EncryptedPhone().apply { pair() }
        // Each gets 403: a missing phone header, an unknown phone, a paired id sealed with the
        // pairing key instead of its own, and a body of unknown length, which HttpClient sends
        // chunked without Content-Length.
        assertEquals(403, send(SyncProtocol.versionedPath("logins"), phone.box("logins", byteArrayOf(1))).statusCode())
        assertEquals(403, EncryptedPhone().raw("knock", """{"device":"x"}""".encodeToByteArray()).statusCode())
        assertEquals(403, EncryptedPhone(phone.id).raw("logins", byteArrayOf(1)).statusCode())
        val chunked = HttpRequest.newBuilder(URI("http://127.0.0.1:48517${SyncProtocol.versionedPath("logins")}"))
            .header("X-DraroRen-Phone", phone.id).POST(BodyPublishers.ofInputStream { ByteArrayInputStream(phone.box("logins", byteArrayOf(1))) }).build()
        assertEquals(403, http.send(chunked, BodyHandlers.discarding()).statusCode())
    }

    // Discovery

    @Test
    fun `a probe is answered to the sender after a malformed one is dropped`() {
        val phone = EncryptedPhone().apply { pair() }
        // The socket times out after five seconds, so a receive fails rather than hanging.
        DatagramSocket().use { socket ->
            socket.soTimeout = 5000
            val target = InetSocketAddress("127.0.0.1", 48517)
            // Magic, id length 1, id x, then two bytes that are no box. The server drops this
            // unanswered, so the one receive below must be the probe's reply.
            val malformed = SyncProtocol.requestMagic() + byteArrayOf(1, 'x'.code.toByte(), 2) + "{".encodeToByteArray()
            val id = phone.id.encodeToByteArray()
            // A probe is the request magic, one byte of id length, the id, then a box for route
            // probe. The reply is the reply magic followed by a box.
            val probe = SyncProtocol.requestMagic() + byteArrayOf(id.size.toByte()) + id +
                phone.box("probe", """{"device":"${phone.id}"}""".encodeToByteArray())
            for (data in listOf(malformed, probe)) socket.send(DatagramPacket(data, data.size, target))
            val packet = DatagramPacket(ByteArray(4096), 4096).also { socket.receive(it) }
            val reply = packet.data.copyOf(packet.length)
            assertTrue(reply.copyOf(4).contentEquals(SyncProtocol.replyMagic()))
            val knock = json.decodeFromString<KnockReply>(phone.open("probe", reply.copyOfRange(4, reply.size)).decodeToString())
            assertEquals(KnockReply(phone.id, DeviceRegistry.getLocalName(), listOf("ann@example.com", "bob@mail.example.org"), 48517, false), knock)
        }
    }
}
