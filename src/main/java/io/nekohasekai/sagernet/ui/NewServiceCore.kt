package io.nekohasekai.sagernet.ui

import android.content.Context
import android.os.SystemClock
import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.fmt.hysteria.HysteriaBean
import io.nekohasekai.sagernet.fmt.v2ray.VMessBean
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL

object NewServiceCore {
    fun bean(response: JSONObject): AbstractBean {
        // Only the first outbound is read, and a missing config, outbounds or tls key throws
        // JSONException.
        val outbound = response.getJSONObject("config").getJSONArray("outbounds").getJSONObject(0)
        val tls = outbound.getJSONObject("tls")

        // Only accept outbounds with TLS enabled and certificate verification left on.
        if (!tls.optBoolean("enabled") || tls.optBoolean("insecure")) {
            throw IllegalArgumentException("\u65b0\u670dTLS\u914d\u7f6e\u65e0\u6548")
        }
        val bean = when (outbound.getString("type")) {
            "vless" -> VMessBean().apply {
                alterId = -1
                initializeDefaultValues()
                uuid = outbound.getString("uuid")
                // The outbound's flow is stored in encryption and defaults to xtls-rprx-vision
                // when absent.
                encryption = outbound.optString("flow", "xtls-rprx-vision")
                type = "tcp"
                security = "tls"
                sni = tls.getString("server_name")
                // Falls back to chrome both when the utls object is missing and when it has no
                // fingerprint.
                utlsFingerprint = tls.optJSONObject("utls")?.optString("fingerprint", "chrome") ?: "chrome"
                // A vless outbound without a reality object throws here.
                val reality = tls.getJSONObject("reality")
                realityPubKey = reality.getString("public_key")
                realityShortId = reality.getString("short_id")
                allowInsecure = false
            }
            "hysteria2" -> HysteriaBean().apply {
                initializeDefaultValues()
                protocolVersion = 2
                authPayload = outbound.getString("password")
                serverPorts = outbound.getInt("server_port").toString()
                sni = tls.getString("server_name")
                val certificate = tls.getJSONArray("certificate")
                // Certificate strings are joined with newlines, so an empty array gives a blank
                // caText and is rejected below.
                caText = (0 until certificate.length()).joinToString("\n") {
                    certificate.getString(it)
                }
                if (caText.isBlank()) throw IllegalArgumentException("\u8282\u70b9\u8bc1\u4e66\u7f3a\u5931")
                allowInsecure = false
            }
            else -> throw IllegalStateException("\u4e0d\u652f\u6301\u7684\u65b0\u670d\u534f\u8bae")
        }
        // Address and port are set after the when, so both protocols share them and the check that
        // follows.
        bean.serverAddress = outbound.getString("server")
        bean.serverPort = outbound.getInt("server_port")
        bean.name = response.optString("node", "\u65b0\u670d")
        // For example, port 0 or 70000 is rejected, as is a blank server.
        if (bean.serverAddress.isBlank() || bean.serverPort !in 1..65535) {
            throw IllegalArgumentException("\u8282\u70b9\u5730\u5740\u65e0\u6548")
        }
        return bean
    }

    fun withProbe(raw: String, forTest: Boolean): String {
        // Test configs are returned without being parsed.
        if (forTest) return raw
        val json = JSONObject(raw)
        json.getJSONArray("inbounds").put(
            JSONObject()
                .put("type", "mixed")
                .put("tag", "new-repair-probe")
                .put("listen", "127.0.0.1")
                .put("listen_port", 20881)
        )
        val route = json.getJSONObject("route")
        // A missing rules array is treated as empty.
        val existing = route.optJSONArray("rules") ?: JSONArray()
        // The probe rule goes ahead of the existing rules, so traffic from the probe inbound is
        // matched to proxy first.
        val rules = JSONArray().put(
            JSONObject().put("inbound", JSONArray().put("new-repair-probe")).put("outbound", "proxy")
        )
        for (index in 0 until existing.length()) rules.put(existing.get(index))
        route.put("rules", rules)
        return json.toString()
    }

    fun google(ctx: Context): Boolean {
        val started = SystemClock.elapsedRealtime()
        var status = 0
        val connection = URL("https://www.google.com/generate_204").openConnection(
            Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 20881))
        ) as HttpURLConnection
        return try {
            NewServiceRequestBudget.configure(connection, 4_000, 4_000)
            // A redirect is not followed, so its 3xx status makes the check return false.
            connection.instanceFollowRedirects = false
            // Status stays 0 if the connection fails before any response arrives.
            status = connection.responseCode
            status == 204
        } catch (_: Exception) {
            false
        } finally {
            connection.disconnect()
            // Runs on every path, logging the status and the elapsed time in milliseconds.
            NewServiceLog.event(
                ctx,
                "repair.google",
                mapOf("status" to status, "duration_ms" to SystemClock.elapsedRealtime() - started)
            )
        }
    }
}
