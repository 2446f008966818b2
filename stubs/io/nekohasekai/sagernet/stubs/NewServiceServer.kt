/*
 * Stands for the "new service" JSON API under https://root.example/new-service/ that ui/NewServiceNet.kt,
 * NewServiceSession.kt and NewServiceDomains.kt call: health, login and sessions (access and refresh tokens that
 * expire), state, quotes and orders at the price rule of ui/NewServiceRules.kt, billing of balance (micro-USD), stop,
 * connection leases to StubNodes, Reality SNI choice, diagnostics and notifications, all kept in memory.
 * Accounts come from stubs/accounts.txt with balance 0 and no entitlement; only tests add balance (grantBalance).
 */
package io.nekohasekai.sagernet.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import io.nekohasekai.sagernet.ui.NewServiceRules
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object NewServiceServer : HttpHandler {
    private const val ENVIRONMENT = "isolated-test"
    private const val ACCESS_TTL = 900L
    private const val REFRESH_TTL = 30 * 86400L
    private const val LEASE_TTL = 60L
    private const val FLEX = 60_000L
    private const val FLEX_BILLING = "elapsed"
    private val anchors = listOf(12L to 600_000L, 24L to 1_100_000L, 72L to 3_000_000L, 168L to 6_500_000L,
        336L to 12_000_000L, 750L to 24_000_000L)
    private val sniOptions = listOf("默认" to "www.microsoft.com", "默认" to "www.apple.com", "备用" to "dl.google.com")

    internal class Entitlement(val id: String, val mode: String, val hours: Int, val started: Long, var expires: Long) {
        var state = "active"
        var charged = 0L
    }
    internal class Quote(val id: String, val mode: String, val hours: Int, val price: Long, val expires: Long)
    private class Token(val account: Account, val session: String, val refresh: Boolean, var expires: Long)
    internal class Account(val email: String, val password: String, val admin: Boolean) {
        var balance = 0L
        var entitlement: Entitlement? = null
        val subscription = UUID.randomUUID().toString().replace("-", "")
        val events = JSONArray()
        val quotes = HashMap<String, Quote>()
        val orders = HashMap<String, Entitlement>()
        val reports = HashMap<String, JSONObject>()
        val sni = HashMap<String, String>()
        val leases = HashMap<String, Long>()
        var read = 0
    }

    private class Refusal(val status: Int, message: String) : Exception(message)

    internal val accounts by lazy { StubServers.accounts.associate { it[0].lowercase() to Account(it[0].lowercase(), it[1], it.getOrNull(2) == "admin") } }
    private val tokens = ConcurrentHashMap<String, Token>()

    private fun now() = System.currentTimeMillis() / 1000

    /** For tests only: ends every access token of the account now, as if they had lived out their time. */
    fun expireAccess(email: String) = tokens.values.filter { it.account.email == email && !it.refresh }.forEach { it.expires = 0 }

    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val reply = try {
            if (path == "/new-service/health") JSONObject().put("", true).put("environment", ENVIRONMENT)
            else {
                val name = path.removePrefix("/new-service/api/")
                if (name == path) throw Refusal(404, "接口不存在")
                val body = if (exchange.requestMethod == "POST") JSONObject(exchange.bodyText().ifBlank { "{}" }) else JSONObject()
                if ((exchange.requestMethod == "GET") != (name == "state")) throw Refusal(405, "请求方法无效")
                val bearer = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
                call(name, body, bearer)
            }
        } catch (e: Refusal) {
            return exchange.send(e.status, JSONObject().put("error", e.message))
        }
        exchange.send(200, reply)
    }

    private fun call(name: String, body: JSONObject, bearer: String): JSONObject = when (name) {
        "login" -> {
            val account = accounts[body.optString("email").trim().lowercase()]
            if (account == null || account.password != body.optString("password")) throw Refusal(400, "邮箱或密码错误")
            issue(account, UUID.randomUUID().toString(), true).put("admin", account.admin)
        }
        "session/refresh" -> {
            val token = tokens[body.optString("refresh_token")]?.takeIf { it.refresh && it.expires > now() }
                ?: throw Refusal(401, "登录已过期，请重新登录")
            issue(token.account, token.session, false).put("refresh_token", body.getString("refresh_token"))
        }
        else -> {
            val token = tokens[bearer]?.takeIf { !it.refresh && it.expires > now() } ?: throw Refusal(401, "登录已过期，请重新登录")
            synchronized(token.account) {
                token.account.settle()
                token.account.call(name, body, token.session)
            }
        }
    }

    /** A new access token of the sign-in [session], and with [refresh] a refresh token too. */
    private fun issue(account: Account, session: String, refresh: Boolean): JSONObject {
        val reply = JSONObject()
        val access = UUID.randomUUID().toString()
        tokens[access] = Token(account, session, false, now() + ACCESS_TTL)
        reply.put("token", access).put("expires_in", ACCESS_TTL)
        if (refresh) UUID.randomUUID().toString().let { tokens[it] = Token(account, session, true, now() + REFRESH_TTL); reply.put("refresh_token", it) }
        return reply
    }

    private fun Account.call(name: String, body: JSONObject, session: String): JSONObject = when (name) {
        "session/upgrade" -> issue(this, session, true)
        "logout" -> {
            tokens.values.removeIf { it.session == session }
            JSONObject()
        }
        "state" -> state()
        "quote" -> {
            val mode = body.optString("mode")
            val hours = body.optInt("hours")
            val price = when {
                mode == "flex" -> FLEX
                mode == "reserved" && hours in 12..750 -> NewServiceRules.preview(anchors, hours)
                else -> throw Refusal(400, "时长或模式无效")
            }
            val quote = Quote(UUID.randomUUID().toString(), mode, if (mode == "reserved") hours else 0, price, now() + 300)
            quotes[quote.id] = quote
            JSONObject().put("id", quote.id).put("mode", mode).put("hours", quote.hours).put("expires", quote.expires)
                .put(if (mode == "flex") "flex_rate" else "amount", price).put("flex_billing", FLEX_BILLING)
        }
        "orders" -> JSONObject().put("entitlement", (orders[body.optString("request_key")] ?: order(body)).json())
        "stop" -> {
            val entitlement = entitlement?.takeIf { it.state == "active" } ?: throw Refusal(409, "没有生效中的权益")
            entitlement.state = "stopped"
            entitlement.expires = now()
            leases.clear()
            event("stop", 0, "已停止计费")
            JSONObject().put("entitlement", entitlement.json())
        }
        "connection" -> connection(body)
        "sni/options" -> {
            val node = node(body)
            JSONObject().put("options", JSONArray(sniOptions.map { (group, sni) -> JSONObject().put("group", group).put("label", sni).put("sni", sni) }))
                .put("current", sni[node] ?: sniOptions[0].second)
        }
        "sni/select" -> {
            val node = node(body)
            val chosen = body.optString("sni").takeIf { choice -> sniOptions.any { it.second == choice } } ?: throw Refusal(400, "伪装域名无效")
            sni[node] = chosen
            JSONObject().put("current", chosen)
        }
        "diagnostics" -> {
            val key = body.optString("request_key").ifBlank { throw Refusal(400, "缺少请求编号") }
            reports.getOrPut(key) {
                JSONObject().put("report", JSONObject().put("id", "R" + UUID.randomUUID().toString().take(8))
                    .put("size", body.optString("text").length).put("received", now()))
            }
        }
        "notifications/latest" -> {
            val since = body.optInt("since")
            val items = (0 until events.length()).map(events::getJSONObject).filter { it.getInt("id") > since }.takeLast(body.optInt("limit", 20))
            JSONObject().put("items", JSONArray(items.map { JSONObject(it.toString()).put("read", it.getInt("id") <= read) }))
                .put("latest", events.length()).put("unread", events.length() - read)
        }
        "notifications/read" -> {
            read = maxOf(read, minOf(body.optInt("until", events.length()), events.length()))
            JSONObject().put("unread", events.length() - read)
        }
        else -> throw Refusal(404, "接口不存在")
    }

    private fun Account.order(body: JSONObject): Entitlement {
        val quote = quotes[body.optString("quote_id")]?.takeIf { it.expires > now() } ?: throw Refusal(400, "报价已失效，请重新开通")
        if (body.optString("billing_unit") != FLEX_BILLING) throw Refusal(400, "计费规则已更新，请重新开通")
        if (body.optString("request_key").isBlank()) throw Refusal(400, "缺少请求编号")
        if (entitlement?.state == "active") throw Refusal(409, "已有生效中的权益")
        // A flex plan needs an hour in hand; a reserved one is paid in full now.
        if (balance < quote.price) throw Refusal(400, "余额不足，请先充值")
        val started = now()
        val entitlement = Entitlement(UUID.randomUUID().toString(), quote.mode, quote.hours, started,
            if (quote.mode == "flex") started + balance * 3600 / FLEX else started + quote.hours * 3600L)
        if (quote.mode == "reserved") {
            balance -= quote.price
            entitlement.charged = quote.price
        }
        this.entitlement = entitlement
        quotes.remove(quote.id)
        event("order", -entitlement.charged, if (quote.mode == "flex") "按量计费开通" else "包时开通 ${quote.hours} 小时")
        orders[body.getString("request_key")] = entitlement
        return entitlement
    }

    private fun Account.connection(body: JSONObject): JSONObject {
        if (entitlement?.state != "active") throw Refusal(403, "权益未生效，请先开通")
        val node = node(body)
        if (!StubNodes.isUp(node)) throw Refusal(409, "节点暂不可用，请换一个节点")
        val protocol = body.optString("protocol").let { if (it == "vless") "reality" else it }
        val port = StubNodes.port(node)
        val outbound = when (protocol) {
            "reality" -> JSONObject().put("type", "vless").put("uuid", UUID.nameUUIDFromBytes((email + node).toByteArray()).toString())
                .put("flow", "xtls-rprx-vision").put("tls", JSONObject().put("enabled", true).put("server_name", sni[node] ?: sniOptions[0].second)
                    .put("utls", JSONObject().put("enabled", true).put("fingerprint", "chrome"))
                    .put("reality", JSONObject().put("enabled", true).put("public_key", StubNodes.publicKey).put("short_id", StubNodes.shortId)))
            "hysteria2" -> JSONObject().put("type", "hysteria2").put("password", subscription)
                .put("tls", JSONObject().put("enabled", true).put("server_name", "$node.example").put("certificate", JSONArray().put(StubServers.certificatePem)))
            else -> throw Refusal(400, "不支持的协议")
        }.put("tag", "proxy").put("server", "127.0.0.1").put("server_port", port)
        val until = now() + LEASE_TTL
        leases[node] = until
        val fallback = StubNodes.names.filter { it != node && StubNodes.isUp(it) }.map {
            JSONObject().put("password", subscription).put("fallback_endpoint", JSONObject().put("host", "127.0.0.1")
                .put("port", StubNodes.port(it)).put("ports", JSONArray().put("127.0.0.1:${StubNodes.port(it)}")))
        }
        return JSONObject().put("node", node.uppercase()).put("protocol", protocol).put("lease_until", until)
            .put("config", JSONObject().put("outbounds", JSONArray().put(outbound)))
            .put("fallback_hysteria2_settings", JSONArray(fallback))
    }

    private fun node(body: JSONObject) = body.optString("node_id").takeIf { it in StubNodes.names } ?: throw Refusal(404, "节点不存在")

    /** Charges elapsed flex time against the balance and ends plans whose time or balance is used up. */
    private fun Account.settle() {
        val entitlement = entitlement?.takeIf { it.state == "active" } ?: return
        val now = now()
        if (entitlement.mode == "flex") {
            val charge = minOf((now - entitlement.started) * FLEX / 3600 - entitlement.charged, balance)
            balance -= charge
            entitlement.charged += charge
            entitlement.expires = now + balance * 3600 / FLEX
            if (balance == 0L) entitlement.state = "expired"
        } else if (now >= entitlement.expires) entitlement.state = "expired"
        if (entitlement.state == "expired") { leases.clear(); event("expired", 0, "权益已到期") }
    }

    private fun Account.state(): JSONObject {
        val live = entitlement?.state == "active"
        val nodes = StubNodes.names.map { node ->
            val load = if ((leases[node] ?: 0) > now()) "繁忙" to "#DDAA22" else "空闲" to "#22AA55"
            JSONObject().put("id", node).put("name", node.uppercase()).put("status", if (StubNodes.isUp(node)) "ready" else "offline")
                .put("authorized", live).put("fee_type", "included").put("traffic_billing_enabled", false)
                .put("traffic_rate_micro_usd_per_gib", 0).put("bandwidth_load", JSONObject().put("name", load.first).put("color", load.second))
        }
        val ledger = (0 until events.length()).map(events::getJSONObject).filter { it.getLong("amount") != 0L }
        return JSONObject().put("server_time", now()).put("balance", balance).put("environment", ENVIRONMENT)
            .put("entitlement", entitlement?.json() ?: JSONObject.NULL).put("nodes", JSONArray(nodes))
            .put("features", JSONObject().put("traffic_billing", false))
            .put("traffic_billing", JSONObject().put("used_bytes", 0).put("charged_micro_usd", 0))
            .put("price", JSONObject().put("flex", FLEX).put("flex_billing", FLEX_BILLING)
                .put("anchors", JSONArray(anchors.map { JSONArray().put(it.first).put(it.second) }))
                .put("fx", JSONObject().put("cny_per_usd", 7.2)))
            .put("subscription", "/new-service/sub/$subscription").put("ledger", JSONArray(ledger))
    }

    private fun Entitlement.json() = JSONObject().put("id", id).put("state", state).put("mode", mode).put("started", started)
        .put("expires", expires).put("charged", charged).put("hours", hours).put("billing_unit", FLEX_BILLING)

    internal fun Account.event(kind: String, amount: Long, title: String) {
        events.put(JSONObject().put("id", events.length() + 1).put("time", now()).put("kind", kind).put("amount", amount)
            .put("balance", balance).put("title", title))
    }
}
