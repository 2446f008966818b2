/*
 * Stand-in for the proxy engine and the VPN device, which can't be had here. It runs the engine's JSON
 * config (inbounds, the outbound tagged "proxy", route rules): starting checks that the proxy server
 * answers on TCP, then every mixed inbound becomes a local HTTP proxy (CONNECT, or a plain request
 * with an absolute URL) that relays straight to the target. Route rules (inbound, domain,
 * domain_suffix) only pick the outbound tag recorded for each connection. It counts relayed bytes and
 * keeps the list of open connections, as the engine's Clash API would.
 */
package io.nekohasekai.sagernet.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

class ProxyEngine(config: String) {

    class Connection(val host: String, val port: Int, val outbound: String, internal val client: Socket)

    private val json = JSONObject(config)
    private val servers = ArrayList<ServerSocket>()
    val connections: MutableSet<Connection> = ConcurrentHashMap.newKeySet()
    val tx = AtomicLong()
    val rx = AtomicLong()

    /** Local ports of the mixed inbounds, in config order, once started. */
    val ports get() = servers.map { it.localPort }

    fun start(timeout: Int = 5_000) {
        val proxy = json.getJSONArray("outbounds").objects().first { it.optString("tag") == "proxy" }
        Socket().use { it.connect(InetSocketAddress(proxy.getString("server"), proxy.getInt("server_port")), timeout) }
        try {
            // The inbound's type is never read: every entry is bound as an HTTP proxy on its
            // listen_port, whereas the engine serves each inbound by the protocol its type names.
            for (inbound in json.getJSONArray("inbounds").objects()) {
                val server = ServerSocket()
                servers += server
                server.reuseAddress = true
                server.bind(InetSocketAddress(inbound.optString("listen", "127.0.0.1"), inbound.getInt("listen_port")))
                val tag = inbound.optString("tag")
                thread(isDaemon = true) {
                    while (true) {
                        val client = runCatching { server.accept() }.getOrNull() ?: break
                        thread(isDaemon = true) { handle(client, tag) }
                    }
                }
            }
        } catch (e: Exception) {
            close()
            throw e
        }
    }

    fun close() {
        servers.forEach { it.close() }
        connections.forEach { it.client.close() }
    }

    /** Starts, times a GET of [link] through the first inbound (ms, including the server check), closes. */
    fun urlTest(link: String, timeout: Int): Int {
        val begin = System.nanoTime()
        try {
            start(timeout)
            val conn = URL(link).openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", ports[0])))
                as HttpURLConnection
            conn.connectTimeout = timeout
            conn.readTimeout = timeout
            try {
                conn.responseCode
            } finally {
                conn.disconnect()
            }
        } finally {
            close()
        }
        return ((System.nanoTime() - begin) / 1_000_000).toInt()
    }

    private fun route(inbound: String, host: String): String {
        // With no route object, or with no matching rule and no final tag, this stub picks
        // "proxy"; the engine falls back to its first outbound instead.
        val route = json.optJSONObject("route") ?: return "proxy"
        for (rule in route.optJSONArray("rules").objects()) {
            val inbounds = rule.optJSONArray("inbound")?.strings()
            val domains = rule.optJSONArray("domain")?.strings()
            val suffixes = rule.optJSONArray("domain_suffix")?.strings()
            if (inbounds != null && inbound !in inbounds) continue
            if (domains != null || suffixes != null) {
                val exact = domains?.any { host.equals(it, true) } == true
                val suffix = suffixes?.any { host.equals(it, true) || host.endsWith(".$it", true) } == true
                if (!exact && !suffix) continue
            }
            return rule.getString("outbound")
        }
        return route.optString("final", "proxy")
    }

    private fun handle(client: Socket, inbound: String) {
        client.use {
            val input = client.getInputStream()
            // Only an HTTP request head is parsed here; the engine's mixed inbound also takes
            // SOCKS4 and SOCKS5 clients on the same port, which this stub does not.
            val head = readHead(input) ?: return
            val request = String(head, Charsets.ISO_8859_1).substringBefore("\r\n").split(" ")
            if (request.size < 2) return
            val connect = request[0].equals("CONNECT", true)
            val host: String
            val port: Int
            if (connect) {
                host = request[1].substringBeforeLast(":")
                port = request[1].substringAfterLast(":").toIntOrNull() ?: 443
            } else {
                val uri = URI(request[1])
                host = uri.host ?: return
                port = if (uri.port > 0) uri.port else 80
            }
            val target = Socket()
            try {
                target.connect(InetSocketAddress(host, port), 10_000)
            } catch (e: Exception) {
                client.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".toByteArray())
                return
            }
            val connection = Connection(host, port, route(inbound, host), client)
            connections += connection
            try {
                target.use {
                    if (connect) {
                        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                    } else {
                        target.getOutputStream().write(head)
                        tx.addAndGet(head.size.toLong())
                    }
                    thread(isDaemon = true) {
                        runCatching { copy(input, target.getOutputStream(), tx) }
                        runCatching { target.shutdownOutput() }
                    }
                    // The target closing its side ends the connection (closing both sockets).
                    runCatching { copy(target.getInputStream(), client.getOutputStream(), rx) }
                }
            } finally {
                connections -= connection
            }
        }
    }

    private fun readHead(input: InputStream): ByteArray? {
        val head = ByteArrayOutputStream()
        var matched = 0
        while (matched < 4) {
            val b = input.read()
            if (b < 0) return null
            head.write(b)
            matched = if (b == "\r\n\r\n"[matched].code) matched + 1 else if (b == '\r'.code) 1 else 0
        }
        return head.toByteArray()
    }

    private fun copy(from: InputStream, to: OutputStream, counter: AtomicLong) {
        val buffer = ByteArray(8192)
        while (true) {
            val n = from.read(buffer)
            if (n < 0) return
            to.write(buffer, 0, n)
            to.flush()
            counter.addAndGet(n.toLong())
        }
    }

    private fun JSONArray?.objects() = (0 until (this?.length() ?: 0)).map { this!!.getJSONObject(it) }
    private fun JSONArray.strings() = (0 until length()).map { getString(it) }
}
