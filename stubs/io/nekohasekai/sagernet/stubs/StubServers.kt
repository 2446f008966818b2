/*
 * Stands for the internet the app calls: one HTTPS server on 127.0.0.1:443 (the code's URLs give no port) that hands
 * each request to the site registered for its Host header, plus the node servers of StubNodes. The code's host names
 * reach it through the JVM hosts file stubs/hosts; its key (target/stubs/server.p12, made by tools/stub-keys.sh at
 * build time) is trusted through the trust store that the pom's surefire argLine sets.
 */
package io.nekohasekai.sagernet.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.Security
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object StubServers {
    private val PASSWORD = "changeit".toCharArray()
    private val sites = ConcurrentHashMap<String, HttpHandler>()
    private var server: HttpsServer? = null

    /** The stubs/ folder: hosts file and the accounts data file. */
    val dir = File(System.getProperty("stubs.dir", "stubs"))

    /** Lines "email password [admin]" of stubs/accounts.txt. */
    val accounts: List<List<String>> by lazy {
        File(dir, "accounts.txt").readLines().map { it.substringBefore('#').trim().split(Regex("\\s+")) }.filter { it.size >= 2 }
    }

    private val keys by lazy {
        KeyStore.getInstance("PKCS12", "SUN").apply {
            FileInputStream(System.getProperty("stubs.keystore", "target/stubs/server.p12")).use { load(it, PASSWORD) }
        }
    }

    /** The servers' certificate as PEM (what a pinned-CA client such as hysteria2 is given). */
    val certificatePem: String by lazy {
        "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(keys.getCertificate("stub").encoded) +
            "\n-----END CERTIFICATE-----"
    }

    @Synchronized
    fun start() {
        if (server != null) return
        site("panel.example", PanelServer)
        site("www.google.com") { it.send(204, "") }
        site("root.example", NewServiceServer)
        site("app.example", LegacyApiServer)
        UpdateServer.register()
        StubNodes.names.forEach(StubNodes::start)
        // The JDK's own providers: under Robolectric, Conscrypt may come first.
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply {
            init(KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, PASSWORD) }.keyManagers, null, null)
        }
        // SunJSSE sets up its named groups once, with the first EC provider; Conscrypt fails at that, so leave it out then.
        val conscrypt = Security.getProvider("Conscrypt")?.also { Security.removeProvider(it.name) }
        try { tls.createSSLEngine() } finally { conscrypt?.let { Security.insertProviderAt(it, 1) } }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            createContext("/") { exchange ->
                val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
                try {
                    sites[host]?.handle(exchange) ?: exchange.send(404, "")
                } catch (e: Exception) {
                    runCatching { exchange.send(500, JSONObject().put("error", e.toString()).toString()) }
                } finally {
                    exchange.close()
                }
            }
            start()
        }
    }

    fun site(host: String, handler: HttpHandler) {
        sites[host] = handler
    }

    fun sites(handler: HttpHandler) = sites.filterValues { it === handler }.keys
}

/** Sends a whole reply; an empty body goes out with no content. */
fun HttpExchange.send(status: Int, body: String, type: String = "application/json; charset=utf-8") = send(status, body.toByteArray(), type)

fun HttpExchange.send(status: Int, bytes: ByteArray, type: String) {
    if (bytes.isNotEmpty()) responseHeaders.set("Content-Type", type)
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) responseBody.use { it.write(bytes) }
}

fun HttpExchange.send(status: Int, body: JSONObject) = send(status, body.toString())

fun HttpExchange.bodyText() = requestBody.use { it.readBytes().toString(Charsets.UTF_8) }

/** Query string or form body as a map. */
fun parseForm(text: String?): Map<String, String> = text.orEmpty().split('&').filter { '=' in it }.associate {
    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
}
