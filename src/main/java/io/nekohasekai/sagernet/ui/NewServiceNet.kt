/*
 * Sends JSON requests to a fixed set of service endpoints over a non-VPN network and returns the
 * parsed reply. request is the entry point: for most paths it makes sure a session exists, sends
 * with the session token, and on a 401 renews once and retries. direct passes each attempt to
 * NewServiceDomains.perform, which supplies the root address, and requestAt builds the HTTP call,
 * checks the method table, caps the reply size and logs every attempt.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL

internal object NewServiceNet {
    /**
     * Allow-list of endpoint paths and the one HTTP method each accepts; requestAt rejects any
     * pair not listed, and only "state" uses GET.
     */
    private val paths = mapOf(
        "login" to "POST", "state" to "GET", "quote" to "POST", "orders" to "POST",
        "stop" to "POST", "connection" to "POST", "sni/options" to "POST",
        "sni/select" to "POST", "logout" to "POST", "diagnostics" to "POST",
        "session/refresh" to "POST", "session/upgrade" to "POST",
        "notifications/latest" to "POST", "notifications/read" to "POST"
    )

    fun request(ctx: Context, token: String, path: String, body: JSONObject? = null, bg: Boolean = false): JSONObject {
        // These three paths go out with the caller's token unchanged, with no session check and no
        // 401 retry.
        if (path == "logout" || path == "login" || path == "session/refresh") return direct(ctx, token, path, body, bg)
        NewServiceSession.ensure(ctx, token, bg)
        val session = NewServiceSession.token(ctx, token)
        return try {
            direct(ctx, session, path, body, bg)
        } catch (e: NewServiceApiError) {
            // Only a 401 triggers one renewal and retry; any other status, or a 401 on the retry,
            // reaches the caller.
            if (e.status != 401) throw e
            direct(ctx, NewServiceSession.renew(ctx, session, bg), path, body, bg)
        }
    }

    internal fun direct(ctx: Context, token: String, path: String, body: JSONObject? = null, bg: Boolean = false): JSONObject =
        NewServiceDomains.perform(ctx) { root ->
            requestAt(ctx, root, token, path, body, bg)
        }

    private fun requestAt(ctx: Context, root: String, token: String, path: String, body: JSONObject?, bg: Boolean): JSONObject {
        // A null body means GET, so calling a POST path such as "login" without a body fails the
        // require below.
        val method = if (body == null) "GET" else "POST"
        require(paths[path] == method) { "不支持的新服接口" }
        val started = SystemClock.elapsedRealtime()
        var status = 0
        // Bypass any VPN: use an underlying internet network, preferring a validated one.
        val manager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val candidates = manager.allNetworks.filter { network ->
            val caps = manager.getNetworkCapabilities(network)
            caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
        // Below API 23 the validated preference is skipped and the first candidate is used.
        val network = candidates.firstOrNull {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && manager.getNetworkCapabilities(it)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        } ?: candidates.firstOrNull()
        ?: error("没有可用的底层网络，请检查Wi-Fi或移动网络")
        val url = URL(root + "/new-service/api/" + path)
        val connection = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) network.openConnection(url, Proxy.NO_PROXY) else network.openConnection(url)) as HttpURLConnection
        return try {
            connection.requestMethod = method
            NewServiceRequestBudget.configure(connection, 10000, 12000)
            // With redirects off, a 3xx reply goes down the errorStream path and ends as a format
            // error or NewServiceApiError.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 FunMeGo-Android/" + ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName)
            if (token.isNotBlank()) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Set before the body is read so the finally block logs it; it stays 0 if the
            // connection fails before any response.
            status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { readBytesLimited(it, 512 * 1024).toString(Charsets.UTF_8) }.orEmpty()
            // An empty or non-JSON body becomes an IOException, even for an error status, so no
            // NewServiceApiError is raised in that case.
            val json = runCatching { JSONObject(text) }.getOrElse { throw IOException("接口响应格式无效") }
            if (status !in 200..299) throw NewServiceApiError(status, json.optString("error", "新服请求失败，请稍后重试"))
            // Server Date header in seconds, or the device clock when the header is absent (date
            // 0); stored with the elapsed-time stamp below.
            json.put("_response_server_time", (connection.date.takeIf { it > 0 } ?: System.currentTimeMillis()) / 1000)
            json.put("_received_elapsed_ms", SystemClock.elapsedRealtime())
            json
        } finally {
            connection.disconnect()
            // Logged in finally so failed attempts are recorded with their duration too.
            NewServiceLog.event(ctx, "api.request", mapOf("path" to path, "status" to status, "duration_ms" to (SystemClock.elapsedRealtime() - started)), bg)
        }
    }

    private fun readBytesLimited(input: InputStream, limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // Checked before writing: with limit 524288, 520000 bytes held and a read of 8192, the
            // total 528192 exceeds the limit and throws.
            require(output.size() + read <= limit) { "服务器返回数据过大" }
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }
}
