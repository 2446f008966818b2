/*
 * Tracks the HTTPS root address that service requests go to, and moves to a working fallback root
 * when requests fail. initialize loads a saved manual root or the default, and setManualRoot saves
 * a typed root only after its health endpoint passes. perform runs the caller's request on the
 * current root, then tries saved and downloaded candidate roots through tryCandidate. Health
 * checks and list downloads use openPhysical, which opens them on a non-VPN network. A candidate
 * that works replaces the shared current root.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URI
import java.net.URL
import org.json.JSONObject

object NewServiceDomains {
    private const val DEFAULT_ROOT = "https://root.example"
    /**
     * Volatile so a root switched on one thread is seen by requests started on another.
     */
    @Volatile private var current = DEFAULT_ROOT
    // A health reply from any other environment is not this service.
    private val serviceEnvironments = listOf("isolated-test", "production")
    private val sources = listOf(
        "https://raw.giteeusercontent.com/example-user/example-repo/raw/master/url.txt",
        "https://mirror.example/list/url.txt",
    )

    fun root() = current

    /**
     * An unparsable saved value falls back to the default root.
     */
    fun initialize(ctx: Context) {
        current = ctx.getSharedPreferences("funmego-domain-continuity", Context.MODE_PRIVATE)
            .getString("manual_root", null)?.let(::normalize) ?: DEFAULT_ROOT
    }

    fun setManualRoot(ctx: Context, raw: String) {
        val root = normalize(raw) ?: error("请输入有效的HTTPS根域名")
        openPhysical(ctx, "$root/new-service/health").apply {
            // With redirects off, the health reply must come from this host itself.
            NewServiceRequestBudget.configure(this, 4_000, 4_000); instanceFollowRedirects = false
            try {
                require(responseCode == 200) { "服务暂不可用" }
                val body = JSONObject(inputStream.bufferedReader().use { it.readText() }.take(32_768))
                require(body.optBoolean("") &&
                    body.optString("environment") in serviceEnvironments) { "" } }
            finally { disconnect() }
        }
        // Reached only after the health check passes, so a failed check leaves the saved prefs and
        // current unchanged.
        ctx.getSharedPreferences("funmego-domain-continuity", Context.MODE_PRIVATE).edit()
            .putString("manual_root", root).apply()
        current = root
    }

    // Opens the connection on a non-VPN network with internet access, preferring a validated one.
    @Throws(IOException::class)
    internal fun openPhysical(ctx: Context, address: String): HttpURLConnection {
        val manager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val underlying = manager.allNetworks.filter { network ->
            manager.getNetworkCapabilities(network)?.let {
                it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            } == true
        }
        // Below API M the validated preference is skipped and the first matching network is used.
        val network: Network = (if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) null else underlying.firstOrNull {
            manager.getNetworkCapabilities(it)?.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        }) ?: underlying.firstOrNull() ?: throw IOException("没有可用底层网络")
        return (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) network.openConnection(URL(address), Proxy.NO_PROXY)
        else network.openConnection(URL(address))) as HttpURLConnection
    }

    /**
     * Any input that fails parsing or the checks gives null rather than an exception, so callers
     * can use mapNotNull.
     */
    private fun normalize(raw: String) = runCatching {
        val trimmed = raw.trim()
        val uri = URI(if ("://" in trimmed) trimmed else "https://$trimmed")
        require(uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null &&
            uri.port == -1 && uri.query == null && uri.fragment == null &&
            uri.path.orEmpty().trim('/').isEmpty())
        "https://${uri.host}"
    }.getOrNull()

    fun <T> perform(ctx: Context, send: (String) -> T): T {
        NewServiceRequestBudget.check()
        // Snapshot of the failed root, so tryCandidate skips it even if current changes meanwhile.
        val active = current
        // A 4xx reply is rethrown rather than starting fallback; other API errors and IO errors
        // fall through to the candidates.
        try { return send(active) } catch (e: NewServiceApiError) {
            if (e.status in 400..499) throw e
        } catch (e: IOException) {}
        val prefs = ctx.getSharedPreferences("funmego-domain-continuity", Context.MODE_PRIVATE)
        val candidates = linkedSetOf<String>(); val tested = linkedSetOf<String>()
        // Saved domains are tried before any list download only for interactive requests, and
        // tested stops the later loop from retrying them.
        if (NewServiceRequestBudget.interactive()) {
            (prefs.getString("domains", "").orEmpty()).split('|')
                .mapNotNull(::normalize).forEach(candidates::add)
            for (candidate in candidates.toList()) {
                tested.add(candidate)
                tryCandidate(active, send, prefs, candidates, ctx, candidate)?.let { return it.value }
            }
        }
        // Collect fallback domains from the published lists.
        for (source in sources) {
            NewServiceRequestBudget.check()
            // A failure on one list source is ignored, so the next source is still read.
            runCatching {
                openPhysical(ctx, source).apply {
                    NewServiceRequestBudget.configure(this, 6_000, 6_000); instanceFollowRedirects = false
                    try {
                        if (responseCode == 200) inputStream.bufferedReader().use { it.readText() }.take(32_768)
                            .split('|').mapNotNull(::normalize).forEach(candidates::add)
                    } finally { disconnect() }
                }
            }
        }
        (prefs.getString("domains", "").orEmpty()).split('|')
            .mapNotNull(::normalize).forEach(candidates::add)
        for (candidate in candidates) {
            if (candidate in tested) continue
            tryCandidate(active, send, prefs, candidates, ctx, candidate)?.let { return it.value }
        }
        NewServiceRequestBudget.check()
        throw IOException("主域名及备用域名暂不可用，请检查网络后重试")
    }

    /**
     * Wraps the result so that a null T from send is not mistaken for a failed candidate.
     */
    private class CandidateResult<T>(val value: T)
    private fun <T> tryCandidate(
        active: String, send: (String) -> T, prefs: SharedPreferences,
        candidates: Set<String>, ctx: Context, candidate: String,
    ): CandidateResult<T>? {
        NewServiceRequestBudget.check(); if (candidate == active) return null
        val verified = runCatching {
            openPhysical(ctx, "$candidate/new-service/health").run {
                NewServiceRequestBudget.configure(this, 4_000, 4_000); instanceFollowRedirects = false
                try {
                    val health = JSONObject(inputStream.bufferedReader().use { it.readText() })
                    responseCode == 200 && health.optBoolean("") &&
                        health.optString("environment") in serviceEnvironments
                } finally { disconnect() }
            }
        }.getOrDefault(false)
        if (!verified) return null
        return try {
            // current changes only after send succeeds, and the whole candidate set is then saved
            // as the domain list.
            val value = send(candidate); current = candidate
            prefs.edit().putString("domains", candidates.joinToString("|")).apply()
            CandidateResult(value)
        } catch (e: NewServiceApiError) {
            // A 4xx reply shows the candidate answered, so it becomes current before the error is
            // rethrown.
            if (e.status in 400..499) { current = candidate; throw e }
            null
        } catch (e: IOException) { null }
    }
}
