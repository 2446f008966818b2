/*
 * Works out why a proxy link fails by probing one layer at a time. parseEndpoint turns a share
 * link into a host, port and SNI. probeTransport then runs tcpConnect; only if that succeeds does
 * it run tlsHandshake with the real SNI, and only if that fails does it repeat the handshake with
 * randomSni as a control. It maps the outcome to a Transport with a stage and reason. tunnelCheck
 * is separate: it fetches PROBE_URL through a local HTTP proxy port. The object holds no mutable
 * state, and every call blocks for up to its timeouts.
 */
package io.nekohasekai.sagernet.ui

import android.net.Uri
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.math.min
import kotlin.random.Random

/**
 * 连接失败的分层自检。按“传输层 → 应用层”自底向上定位，给出原因 + 建议，
 * 端口不可达 / SNI 被干扰 / 网络未通等都能区分出来。
 *
 *  阶段（stage）依次为：tcp（端口是否可达）→ tls（真实域名握手）→ sni（随机域名握手，
 *  定位是不是伪装域名被干扰）→ proxy（穿隧道出网）。
 */
object FunmegoDiagnostics {

    /**
     * tunnelCheck counts any 200–399 status from this URL as success.
     */
    const val PROBE_URL = "https://www.google.com/generate_204"

    /** 阶段标识 */
    const val STAGE_TCP = "tcp"   // 端口可达性
    const val STAGE_TLS = "tls"   // 真实域名 TLS 握手
    const val STAGE_SNI = "sni"   // 随机域名 TLS 握手(判定 SNI 是否被干扰)
    const val STAGE_PROXY = "proxy" // 穿隧道出网
    const val STAGE_OK = "ok"

    /** 用户可读原因 */
    const val REASON_UNREACHABLE = "服务器无法连接，建议更换线路"
    const val REASON_INTERFERED = "网络被干扰，建议更换线路"
    const val REASON_NO_INTERNET = "无法访问外网，建议更换线路"

    /**
     * sni falls back to host when the link has no sni, peer or host query parameter.
     */
    data class Endpoint(val host: String, val port: Int, val sni: String)

    data class Transport(
        val stage: String,
        val ok: Boolean,
        val handshakeMs: Long,
        val sni: String,
        val server: String,
        val reason: String, // 失败时给用户看
        val detail: String, // 诊断细节
    )

    /** 从 trojan/vless 等链接解析出主机/端口/SNI(无法识别返回 null) */
    fun parseEndpoint(link: String): Endpoint? {
        val raw = link.trim()
        /**
         * Strings without a scheme are rejected before parsing.
         */
        if (!raw.contains("://")) return null
        return try {
            val uri = Uri.parse(raw)
            val host = uri.host.orEmpty()
            val port = uri.port
            if (host.isBlank() || port <= 0) return null
            // The first parameter present wins, so ?peer=x&host=y gives x.
            val sni = uri.getQueryParameter("sni") ?: uri.getQueryParameter("peer")
                ?: uri.getQueryParameter("host") ?: host
            Endpoint(host, port, sni)
        } catch (t: Throwable) {
            null
        }
    }

    fun randomSni(): String {
        val s = buildString {
            // Twelve random hex characters give a name such as 3fa09c1d2e7b.com, which has no
            // relation to the configured SNI and so acts as a control.
            repeat(12) { append("0123456789abcdef"[Random.nextInt(16)]) }
        }
        return "$s.com"
    }

    /** TCP 连接（端口可达性），返回耗时 ms，-1 表示失败 */
    fun tcpConnect(host: String, port: Int, timeoutMs: Int): Long {
        // t0 is taken before InetSocketAddress resolves the name, so the elapsed time includes the
        // DNS lookup as well as the connect.
        val t0 = System.currentTimeMillis()
        // Any exception, including an unresolved host, becomes -1, which probeTransport reports as
        // unreachable.
        return try {
            Socket().use { s ->
                s.connect(InetSocketAddress(host, port), timeoutMs)
            }
            System.currentTimeMillis() - t0
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * Accepts every certificate chain, so a handshake with a random SNI can complete and the
     * result depends only on whether the exchange finishes.
     */
    private val TRUST_ALL = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    /** 用指定 SNI 做 TLS 握手，返回 null 表示成功，否则返回错误文本（用于区分 SNI 干扰） */
    fun tlsHandshake(host: String, port: Int, sni: String, timeoutMs: Int): String? {
        var raw: Socket? = null
        var ssl: SSLSocket? = null
        try {
            val ctx = SSLContext.getInstance("TLS")
            ctx.init(null, arrayOf<TrustManager>(TRUST_ALL), SecureRandom())
            raw = Socket()
            raw.connect(InetSocketAddress(host, port), timeoutMs)
            // The read timeout bounds the handshake, so a server that accepts the connection and
            // then stays silent cannot stall the call.
            raw.soTimeout = timeoutMs
            // The SSL socket wraps the already-connected socket with sni as the peer host, so the
            // ClientHello names sni while the bytes go to host. autoClose is true, so closing ssl
            // also closes raw.
            ssl = ctx.socketFactory.createSocket(raw, sni, port, true) as SSLSocket
            ssl.soTimeout = timeoutMs
            ssl.startHandshake()
            return null
        } catch (e: Exception) {
            // Capped at 200 characters because the text is embedded in Transport.detail.
            return (e.message ?: e.javaClass.simpleName).take(200)
        } finally {
            // Both are closed because a failure can happen before ssl exists.
            runCatching { ssl?.close() }
            runCatching { raw?.close() }
        }
    }

    /**
     * 传输层自检（分层）。按 tcp → tls(真实SNI) → sni(随机SNI 对照) 依次进行，
     * 从底层到上层定位真正的“服务器无法连接”而不只是握手报错。
     */
    fun probeTransport(ep: Endpoint, timeoutMs: Int = 8000): Transport {
        val server = "${ep.host}:${ep.port}"
        // 1) 端口可达性
        val tcp = tcpConnect(ep.host, ep.port, min(timeoutMs, 5000))
        if (tcp < 0) {
            return Transport(
                STAGE_TCP, false, -1, ep.sni, server,
                REASON_UNREACHABLE,
                "TCP 连接失败"
            )
        }
        // 2) 真实域名 TLS 握手
        val tls = tlsHandshake(ep.host, ep.port, ep.sni, timeoutMs)
        // From here on, handshakeMs holds the TCP connect time, not the TLS time.
        if (tls == null) {
            return Transport(STAGE_OK, true, tcp, ep.sni, server, "", "握手正常")
        }
        // 3) 随机域名 TLS 握手(对照组)，用于判定是不是伪装 SNI 被干扰
        val rnd = tlsHandshake(ep.host, ep.port, randomSni(), timeoutMs)
        if (rnd == null) {
            // 真实域名挂、随机域名通 → SNI 被干扰/过滤
            return Transport(
                STAGE_SNI, false, tcp, ep.sni, server, REASON_INTERFERED,
                "伪装域名 ${ep.sni} 被干扰（该域名握手失败、随机域名握手成功）：$tls"
            )
        }
        // 两者都挂 → 服务器无法连接
        return Transport(
            STAGE_TLS, false, tcp, ep.sni, server, REASON_UNREACHABLE,
            "$tls / 对照组同样失败：$rnd"
        )
    }

    /** 应用层自检：穿隧道出网。返回 connected 与出网延迟(ms, 失败 -1) */
    fun tunnelCheck(proxyPort: Int, timeoutMs: Int = 8000): Pair<Boolean, Long> {
        var conn: HttpURLConnection? = null
        return try {
            val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", proxyPort))
            // t0 is taken before openConnection, so ms covers the connect, the TLS setup and the
            // status round trip through the tunnel.
            val t0 = System.currentTimeMillis()
            conn = URL(PROBE_URL).openConnection(proxy) as HttpURLConnection
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            // Redirects are not followed, so a 3xx from the probe still counts as connected.
            conn.instanceFollowRedirects = false
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", "FunMeGoVPN/probe")
            // Reading responseCode sends the request; any exception, including a timeout, yields
            // false to -1.
            val code = conn.responseCode
            val ms = System.currentTimeMillis() - t0
            (code in 200..399) to ms
        } catch (e: Exception) {
            false to -1L
        } finally {
            runCatching { conn?.disconnect() }
        }
    }
}
