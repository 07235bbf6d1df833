/*
 * Prints the pairing key as hex, creating one if none is stored. It then starts the server, prints
 * its port and paths, stops it from a JVM shutdown hook, and suspends until cancelled.
 */
package org.draroren.loginsync

import kotlin.concurrent.thread
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking

fun main(): Unit = runBlocking {
    val key = DeviceRegistry.getIdentityKey() ?: DeviceRegistry.createIdentityKey()
    println("LoginSync pairing key: ${HexCodec.toHex(key)}")
    val server = PairedSyncServer(DeviceRegistry)
    server.start()
    println("LoginSync listening on port ${server.getPort()} (HTTP $ROOT_URL and ${SyncProtocol.versionedPath("")}, UDP discovery)")
    Runtime.getRuntime().addShutdownHook(thread(start = false) { runBlocking { server.stop() } })
    awaitCancellation()
}
