/*
 * Persists the desktop's state as JSON files and serves it to the pairing server through the
 * PairingStore overrides. Each call reads its file afresh and writes it back whole. Device changes
 * go through updateDevices, which holds the object's lock across the read, the change and the
 * write, and syncLibrary takes the same lock. One device record holds what both protocols store:
 * the pubkey and address from JSON pairing, the random key from encrypted pairing, and the time of
 * the last knock.
 */
package org.draroren.loginsync

import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * The desktop's store, kept as JSON in the data directory (system property `loginsync.dir`,
 * default ~/.loginsync): config.json, devices.json, the logins in logins.json, identity.key.
 */
internal object DeviceRegistry : PairedSyncServer.PairingStore {
    /**
     * This is a getter, so every file access reads loginsync.dir again. Setting the property later
     * moves all later reads and writes to the new directory, and the tests rely on this.
     */
    private val dir get() = File(System.getProperty("loginsync.dir") ?: "${System.getProperty("user.home")}/.loginsync")
    private val random = SecureRandom()

    private fun file(name: String) = File(dir.apply { mkdirs() }, name)

    /**
     * The first call writes the host name and a fresh UUID, and later calls decode that file, so
     * the id stays stable. The lock stops two first calls from each writing a different id.
     */
    @Synchronized
    fun loadConfig(): Config = file("config.json").let { file ->
        if (file.exists()) return json.decodeFromString(file.readText())
        val hostName = runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("desktop")
        Config(hostName, UUID.randomUUID().toString()).also { file.writeText(json.encodeToString(it)) }
    }

    fun deviceName() = DeviceName(System.getProperty("os.name"), loadConfig().id)

    override fun getLocalName() = loadConfig().deviceName

    override fun getIdentityKey(): ByteArray? = file("identity.key").takeIf { it.exists() }?.readBytes()

    /** Creates the desktop's pairing key, which the start prints for the phone to be given. */
    fun createIdentityKey() = ByteArray(32).also { random.nextBytes(it); file("identity.key").writeBytes(it) }

    private inline fun <reified T> readList(name: String): List<T> =
        file(name).let { if (it.exists()) json.decodeFromString(it.readText()) else emptyList() }

    private fun loadDevices() = readList<Device>("devices.json")

    @Synchronized
    private fun updateDevices(change: (List<Device>) -> List<Device>) =
        file("devices.json").writeText(json.encodeToString(change(loadDevices())))

    /**
     * Replaces the record with this id. The old entry is dropped and the changed one is appended,
     * so the record moves to the end of the list. An unknown id starts from Device(deviceId), with
     * every other field at its default.
     */
    private fun put(deviceId: String, change: (Device) -> Device) = updateDevices { all ->
        all.filter { it.deviceId != deviceId } + change(all.find { it.deviceId == deviceId } ?: Device(deviceId))
    }

    fun getPeerById(deviceId: String) = loadDevices().find { it.deviceId == deviceId }

    /**
     * Keeps key and knockedAt, so a phone paired over both protocols loses neither.
     */
    fun register(deviceId: String, pubkey: String, deviceName: String?, addr: String) =
        put(deviceId) { it.copy(pubkey = pubkey, deviceName = deviceName, addr = addr) }

    fun remove(deviceId: String) = updateDevices { all -> all.filter { it.deviceId != deviceId } }

    /**
     * Each pairing draws a new 32-byte key and overwrites any earlier key for that phone. The
     * phone's pubkey and address are kept.
     */
    override suspend fun acceptPairing(payload: PhoneHello): ByteArray =
        ByteArray(32).also { key -> random.nextBytes(key); put(payload.stablePhone) { it.copy(deviceName = payload.name, key = key) } }

    /**
     * Null until the phone has paired through acceptPairing. The legacy key below is null when the
     * pubkey is empty, and otherwise it is SHA-256 of Device.secret, so the pubkey is hashed
     * twice.
     */
    override fun findPairedKey(stablePhone: String) = getPeerById(stablePhone)?.key

    /** A phone paired only over the JSON protocol: a key derived from its secret. */
    override fun findLegacyKey(stablePhone: String) =
        getPeerById(stablePhone)?.takeIf { it.pubkey.isNotEmpty() }?.let { sha256(it.secret) }

    override suspend fun recordKnock(stablePhone: String) = put(stablePhone) { it.copy(knockedAt = System.currentTimeMillis()) }

    override suspend fun unpair(stablePhone: String) = remove(stablePhone)

    fun loadLogins() = readList<Login>("logins.json")

    /** Adds the phone's logins that the desktop lacks (same site and username); answers the merged list. */
    override suspend fun syncLibrary(stablePhone: String, payload: ByteArray): ByteArray = synchronized(this) {
        // distinctBy keeps the first entry for each site and username, and the desktop's list
        // comes first, so a phone login that differs only in its password is dropped. Example: the
        // desktop holds ann and bob, and the phone sends a changed ann plus cy; the file and the
        // reply both become ann, bob, cy.
        val merged = (loadLogins() + json.decodeFromString<List<Login>>(payload.decodeToString())).distinctBy { it.site to it.username }
        json.encodeToString(merged).also { file("logins.json").writeText(it) }.encodeToByteArray()
    }

    override suspend fun listLogins(stablePhone: String, payload: ByteArray) = json.encodeToString(loadLogins()).encodeToByteArray()

    @Serializable
    data class Config(val deviceName: String, val id: String)
}

private fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

@Serializable
data class Device(
    val deviceId: String,
    val pubkey: String = "",
    val deviceName: String? = null,
    val addr: String? = null,
    val key: ByteArray? = null,
    val knockedAt: Long? = null,
) {
    /** The HMAC key of the JSON protocol: the phone only knows what it sent at pairing, its pubkey. */
    val secret get() = sha256(pubkey.encodeToByteArray())
}

@Serializable
data class Login(val site: String, val username: String, val password: String) {
    /** What knock replies and grants list: never the password. */
    fun summary() = "$username@$site"
}
