/*
 * Stands for the legacy FunMeGo account API at https://app.example/api/ (the FunmegoApi client): accounts (those of
 * stubs/accounts.txt and registered ones, with a captcha) on a cookie session, balance in cents with recharge records,
 * shared servers on the StubNodes nodes, lines requested hourly or monthly and charged against the balance, line
 * configs, replacement and migration (both change server_revision), availability reports, support chat and the notice.
 * All state is in memory; balance is 0 until a test calls grantBalance.
 */
package io.nekohasekai.sagernet.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

object LegacyApiServer : HttpHandler {
    private const val HOUR = 3_600_000L

    class Account(val email: String, var password: String) {
        var cents = 0L
        val bills = ArrayList<JSONObject>()
        val messages = ArrayList<JSONObject>()
    }

    class Server(val id: Int, val name: String, val region: String, var node: String, val hourly: Long, val monthly: Long, val backup: Boolean) {
        var capacity = 20
        var monthlyLeft = 10
    }

    class Line(val id: Int, val account: Account, var server: Server, val mode: String, val started: Long) {
        var hours = 0L
        var cost = 0L
        var revision = 1L
        var replacedAt = 0L
        var status = "active"
    }

    private class Refused(message: String) : Exception(message)

    internal val accounts by lazy { StubServers.accounts.associateTo(HashMap()) { it[0] to Account(it[0], it[1]) } }
    private val sessions = HashMap<String, Account>()
    private val captchas = HashMap<String, String>()
    private val servers = listOf(
        Server(1, "香港 01", "ap-east-1", "hk", 5, 999, true),
        Server(2, "日本 01", "ap-northeast-1", "jp", 6, 1299, false),
        Server(3, "新加坡 01", "ap-southeast-1", "sg", 5, 999, true),
    )
    private val lines = ArrayList<Line>()
    private var lastLine = 100
    val reports = ArrayList<JSONObject>()
    val notice = "欢迎使用 FunMeGo，线路问题请在客服页留言。"

    /** Tests only: the code of the captcha cookie in [cookieHeader]. */
    @Synchronized
    fun captchaCode(cookieHeader: String?) = captchas[cookies(cookieHeader)["captcha"]]

    /** Tests only: moves a server to another node, as a migration does; its lines get a new revision. */
    @Synchronized
    fun migrate(serverId: Int, node: String) {
        val server = servers.first { it.id == serverId }
        server.node = node
        lines.filter { it.server === server }.forEach { it.revision++ }
    }

    @Synchronized
    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api/")
        val post = exchange.requestMethod == "POST"
        val body = exchange.bodyText().ifBlank { "{}" }.let(::JSONObject)
        val cookies = cookies(exchange.requestHeaders.getFirst("Cookie"))
        val account = sessions[cookies["session"]]
        val reply = JSONObject().put("success", true)
        try {
            when {
                path == "captcha" -> return captcha(exchange)
                path == "notice" -> reply.put("notice", notice)
                path == "register" -> {
                    val email = body.optString("email").trim()
                    val password = body.optString("password")
                    if (captchas.remove(cookies["captcha"]) != body.optString("captcha").trim()) throw Refused("验证码错误")
                    if ('@' !in email || password.length < 6) throw Refused("邮箱或密码格式不正确")
                    if (email in accounts) throw Refused("该邮箱已注册")
                    signIn(exchange, Account(email, password).also { accounts[email] = it })
                }
                path == "login" -> {
                    val found = accounts[body.optString("email").trim()]
                    if (found == null || found.password != body.optString("password")) throw Refused("账号或密码错误")
                    signIn(exchange, found)
                }
                account == null -> return exchange.send(401, JSONObject().put("success", false).put("message", "请先登录"))
                else -> route(exchange, path, post, body, account, reply)
            }
        } catch (e: Refused) {
            reply.put("success", false).put("message", e.message)
        }
        exchange.send(200, reply)
    }

    private fun route(exchange: HttpExchange, path: String, post: Boolean, body: JSONObject, account: Account, reply: JSONObject) {
        settle(account)
        val mine = lines.filter { it.account === account }
        val line = path.split('/').getOrNull(1)?.toIntOrNull()?.let { id -> mine.firstOrNull { it.id == id } ?: throw Refused("线路不存在") }
        when (path.replace(Regex("/\\d+/"), "/{id}/")) {
            "logout" -> {
                sessions.remove(cookies(exchange.requestHeaders.getFirst("Cookie"))["session"])
                exchange.responseHeaders.add("Set-Cookie", "session=; Path=/; Max-Age=0")
            }
            "password" -> {
                if (body.optString("old_password") != account.password) throw Refused("原密码错误")
                if (body.optString("new_password").length < 6) throw Refused("新密码至少 6 位")
                account.password = body.optString("new_password")
                sessions.values.removeAll { it === account }
            }
            "balance" -> reply.put("balance", money(account.cents))
            "billing" -> reply.put("records", JSONArray(account.bills.reversed()))
            "lines" -> reply.put("records", JSONArray(mine.map(::lineJson)))
            "servers" -> reply.put("records", JSONArray(servers.map(::serverJson)))
            "lines/request" -> reply.put("message", request(account, body))
            "lines/{id}/replace" -> {
                val wait = line!!.replacedAt + HOUR - System.currentTimeMillis()
                val targets = servers.filter { it !== line.server && it.capacity > 0 }
                if (!post) {
                    reply.put("can_replace", wait <= 0).put("reason", if (wait > 0) "两次更换至少间隔 1 小时" else "")
                    reply.put("servers", JSONArray(targets.map { JSONObject().put("id", it.id).put("name", it.name) }))
                } else {
                    if (wait > 0) throw Refused("两次更换至少间隔 1 小时")
                    val target = targets.firstOrNull { it.id == body.optInt("server_id") } ?: throw Refused("目标服务器不可用")
                    line.server.capacity++
                    target.capacity--
                    line.server = target
                    line.revision++
                    line.replacedAt = System.currentTimeMillis()
                    reply.put("message", "已更换到 ${target.name}")
                }
            }
            "lines/{id}/config" -> reply.put("config", link(line!!.server, false))
            "lines/{id}/hysteria2" -> reply.put("available", line!!.server.backup).apply {
                if (line.server.backup) put("config", link(line.server, true))
            }
            "availability" -> body.optJSONArray("items")?.let { items ->
                for (i in 0 until items.length()) reports += items.getJSONObject(i).put("account", account.email)
            }
            "support" -> if (post) {
                val text = body.optString("content").trim().ifEmpty { throw Refused("消息不能为空") }
                message(account, "user", text)
                message(account, "support", "已收到您的第 ${account.messages.size / 2 + 1} 条留言，客服会尽快处理。")
            } else {
                reply.put("records", JSONArray(account.messages))
            }
            else -> throw Refused("接口不存在")
        }
    }

    /** Charges the first hour or month; an hourly line replaces the account's other hourly ones unless kept. */
    private fun request(account: Account, body: JSONObject): String {
        val server = servers.firstOrNull { it.id == body.optInt("server_id") } ?: throw Refused("服务器不存在")
        val monthly = body.optString("billing_mode") == "monthly"
        if (if (monthly) server.monthlyLeft <= 0 else server.capacity <= 0) throw Refused("该服务器名额已满")
        val price = if (monthly) server.monthly else server.hourly
        if (account.cents < price) throw Refused("余额不足，请先充值")
        if (!monthly && !body.optBoolean("keep_current")) {
            lines.filter { it.account === account && it.mode == "hourly" }.forEach { it.server.capacity++; lines.remove(it) }
        }
        val line = Line(++lastLine, account, server, if (monthly) "monthly" else "hourly", System.currentTimeMillis())
        lines += line
        if (monthly) server.monthlyLeft-- else server.capacity--
        account.cents -= price
        line.cost = price
        line.hours = 1
        return if (monthly) "包月开通成功，请在我的线路中点击连接" else "申请成功，请在我的线路中点击连接"
    }

    /** Hourly lines pay each started hour; one the balance cannot cover stops. */
    private fun settle(account: Account) = lines.filter { it.account === account && it.mode == "hourly" && it.status == "active" }.forEach { line ->
        while (line.hours < (System.currentTimeMillis() - line.started) / HOUR + 1) {
            if (account.cents < line.server.hourly) {
                line.status = "suspended"
                return@forEach
            }
            account.cents -= line.server.hourly
            line.cost += line.server.hourly
            line.hours++
        }
    }

    private fun lineJson(line: Line) = serverJson(line.server).put("id", line.id).put("shared_server_id", line.server.id)
        .put("status", line.status).put("total_cost", money(line.cost)).put("used_traffic_mb", 0)
        .put("server_revision", line.revision).put("billing_mode", line.mode)
        .put("days_left", if (line.mode == "monthly") maxOf(0.0, 30 - (System.currentTimeMillis() - line.started) / 86_400_000.0) else 0.0)
        .put("can_replace", line.replacedAt + HOUR <= System.currentTimeMillis())
        .put("monthly_traffic", JSONObject().put("used_gb", 0).put("limit_gb", 200).put("throttled", false))

    private fun serverJson(server: Server) = JSONObject().put("id", server.id).put("name", server.name)
        .put("region", server.region).put("status", "online").put("public_ip", "127.0.0.1")
        .put("default_ip_price_per_hour", money(server.hourly)).put("default_traffic_price_per_gb", "0")
        .put("capacity_left", server.capacity).put("probe_link", link(server, false))
        .put("monthly_price", money(server.monthly).toDouble()).put("monthly_left", server.monthlyLeft)
        .put("monthly_traffic_gb", 200)

    private fun link(server: Server, backup: Boolean) = if (backup) {
        "hysteria2://legacy@127.0.0.1:${StubNodes.port(server.node)}?sni=${server.node}.example#${server.name}"
    } else {
        "trojan://legacy@127.0.0.1:${StubNodes.port(server.node)}?security=tls&sni=${server.node}.example#${server.name}"
    }

    private fun signIn(exchange: HttpExchange, account: Account) {
        val token = UUID.randomUUID().toString()
        sessions[token] = account
        exchange.responseHeaders.add("Set-Cookie", "session=$token; Path=/; HttpOnly")
    }

    private fun message(account: Account, from: String, content: String) {
        account.messages += JSONObject().put("id", account.messages.size + 1).put("from", from).put("content", content)
            .put("created_at", now())
    }

    internal fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    internal fun money(cents: Long) = String.format(Locale.US, "%.2f", cents / 100.0)

    private fun cookies(header: String?) = header.orEmpty().split(';').filter { '=' in it }
        .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }

    /** Four digits drawn in a 3x5 dot font, scaled 4 times. */
    private fun captcha(exchange: HttpExchange) {
        val code = (1..4).joinToString("") { Random.nextInt(10).toString() }
        val id = UUID.randomUUID().toString()
        captchas[id] = code
        val glyphs = listOf("75557", "26222", "71747", "71717", "55711", "74717", "74757", "71111", "75757", "75717")
        val image = BufferedImage(72, 28, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 72) for (y in 0 until 28) {
            val digit = (x - 6) / 16
            val col = (x - 6) % 16 / 4
            val row = (y - 4) / 4
            val on = x >= 6 && y >= 4 && digit < 4 && col < 3 && row < 5 &&
                (glyphs[code[digit] - '0'][row] - '0') shr (2 - col) and 1 == 1
            image.setRGB(x, y, if (on) 0x202060 else if (Random.nextInt(12) == 0) 0xB0B0B0 else 0xF4F4F4)
        }
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        exchange.responseHeaders.add("Set-Cookie", "captcha=$id; Path=/; HttpOnly")
        exchange.responseHeaders.set("Content-Type", "image/png")
        exchange.sendResponseHeaders(200, png.size.toLong())
        exchange.responseBody.use { it.write(png) }
    }
}
