package io.nekohasekai.sagernet.group

import android.util.Base64
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.fmt.KryoConverters
import io.nekohasekai.sagernet.fmt.hysteria.HysteriaBean
import io.nekohasekai.sagernet.fmt.trojan.TrojanBean
import io.nekohasekai.sagernet.fmt.v2ray.VMessBean
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.applyDefaultValues
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

object GroupUpdater {

    private val client by lazy { OkHttpClient() }

    fun startUpdate(proxyGroup: ProxyGroup, byUser: Boolean) {
        runOnDefaultDispatcher {
            runCatching { executeUpdate(proxyGroup, byUser) }.onFailure { Logs.w(it) }
        }
    }

    /**
     * Fetches the subscription and makes the group's profiles its nodes, in order. A node that is
     * still listed keeps its profile (id, test result). Throws when the fetch fails.
     */
    suspend fun executeUpdate(proxyGroup: ProxyGroup, byUser: Boolean): Boolean {
        val link = proxyGroup.subscription?.link
        if (link.isNullOrBlank()) return false
        val text = withContext(Dispatchers.IO) {
            client.newCall(Request.Builder().url(link).build()).execute().use {
                if (!it.isSuccessful) error("HTTP ${it.code}")
                it.body!!.string()
            }
        }
        val beans = decodeBody(text).lines().filter { it.isNotBlank() }.mapNotNull {
            runCatching { parseShareLink(it.trim()) }.onFailure { e -> Logs.w(e) }.getOrNull()
        }
        val proxyDao = SagerDatabase.proxyDao
        val existing = proxyDao.getByGroup(proxyGroup.id)
            .associateByTo(mutableMapOf()) { String(KryoConverters.serialize(it.requireBean())) }
        SagerDatabase.instance.runInTransaction {
            beans.forEachIndexed { index, bean ->
                val profile = existing.remove(String(KryoConverters.serialize(bean)))
                    ?: ProxyEntity(groupId = proxyGroup.id).putBean(bean)
                profile.userOrder = index + 1L
                if (profile.id == 0L) proxyDao.addProxy(profile) else proxyDao.updateProxy(listOf(profile))
            }
            existing.values.forEach { proxyDao.deleteById(it.id) }
        }
        existing.values.forEach { ProfileManager.postRemove(proxyGroup.id, it.id) }
        GroupManager.postReload(proxyGroup.id)
        return true
    }

    /** Share links one per line, or base64 (standard or URL-safe) of that text. */
    fun decodeBody(text: String): String {
        if (text.contains("://")) return text
        return String(Base64.decode(text.trim().replace('-', '+').replace('_', '/'), Base64.DEFAULT))
    }

    /** Null for an unsupported scheme; throws IllegalArgumentException for a malformed link. */
    fun parseShareLink(link: String): AbstractBean? {
        val scheme = link.substringBefore("://", "").lowercase()
        if (scheme !in listOf("vless", "trojan", "hysteria2", "hy2")) return null
        val url = ("https://" + link.substringAfter("://")).toHttpUrlOrNull()
            ?: throw IllegalArgumentException("invalid $scheme link")
        if (url.username.isBlank()) throw IllegalArgumentException("missing $scheme user")
        val bean = when (scheme) {
            "vless" -> VMessBean().apply {
                alterId = -1
                uuid = url.username
                // the flow is stored in encryption
                encryption = url.queryParameter("flow") ?: ""
                type = url.queryParameter("type") ?: "tcp"
                // Reality is TLS with a public key
                security = url.queryParameter("security")?.replace("reality", "tls") ?: "none"
                sni = url.queryParameter("sni") ?: ""
                utlsFingerprint = url.queryParameter("fp") ?: ""
                realityPubKey = url.queryParameter("pbk") ?: ""
                realityShortId = url.queryParameter("sid") ?: ""
                allowInsecure = url.queryParameter("allowInsecure") == "1"
            }
            "trojan" -> TrojanBean().apply {
                password = url.username
                security = url.queryParameter("security") ?: "tls"
                sni = url.queryParameter("sni") ?: ""
                allowInsecure = url.queryParameter("allowInsecure") == "1"
            }
            else -> HysteriaBean().apply {
                protocolVersion = 2
                authPayload = if (url.password.isEmpty()) url.username else "${url.username}:${url.password}"
                serverPorts = url.port.toString()
                sni = url.queryParameter("sni") ?: ""
                allowInsecure = url.queryParameter("insecure") == "1"
            }
        }
        bean.serverAddress = url.host
        bean.serverPort = url.port
        bean.name = url.fragment ?: ""
        return bean.applyDefaultValues()
    }
}
