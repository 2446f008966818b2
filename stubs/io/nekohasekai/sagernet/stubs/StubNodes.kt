/*
 * Stands for the proxy node servers that subscriptions and connection configs point at: plain TCP listeners on
 * 127.0.0.1 at fixed ports that accept and close every connection (the engine stand-in only checks that a node's
 * port answers). A test takes one down with stop(name).
 */
package io.nekohasekai.sagernet.stubs

import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.Base64
import kotlin.concurrent.thread

object StubNodes {
    private val ports = linkedMapOf("hk" to 24401, "jp" to 24402, "sg" to 24403)
    private val open = HashMap<String, ServerSocket>()

    val names: Set<String> get() = ports.keys

    /** Reality public key and short id the nodes announce (random per run; nothing here speaks Reality). */
    val publicKey: String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))
    val shortId = "%016x".format(SecureRandom().nextLong())

    fun port(name: String) = ports.getValue(name)

    @Synchronized
    fun isUp(name: String) = name in open

    @Synchronized
    fun start(name: String) {
        if (name in open) return
        val socket = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", port(name))) }
        open[name] = socket
        thread(isDaemon = true, name = "stub-node-$name") {
            while (!socket.isClosed) runCatching { socket.accept().close() }
        }
    }

    @Synchronized
    fun stop(name: String) {
        open.remove(name)?.close()
    }
}
