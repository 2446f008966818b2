/*
 * Stands for the XBoard-style panel at panel.example that auth/AuthRepository.kt and PurchaseWebViewActivity call:
 * login, the user's plan (getSubscribe), notices, the subscription behind subscribe_url (share links to StubNodes) and
 * the web page. Accounts come from stubs/accounts.txt and start with no plan; only tests grant one (grantPlan).
 */
package io.nekohasekai.sagernet.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object PanelServer : HttpHandler {
    internal class Plan(val id: Long, val name: String, val transfer: Long, val expires: Long)
    internal class User(val email: String, val password: String, val admin: Boolean) {
        val uuid = UUID.randomUUID().toString()
        val subscribeToken = UUID.randomUUID().toString().replace("-", "")
        var plan: Plan? = null
        var upload = 0L
        var download = 0L
    }

    internal val users by lazy { StubServers.accounts.associate { it[0] to User(it[0], it[1], it.getOrNull(2) == "admin") } }
    private val sessions = ConcurrentHashMap<String, User>()
    private val started = System.currentTimeMillis() / 1000
    /** The notices published; tests may change them. */
    val notices = JSONArray()
        .put(JSONObject().put("id", 1).put("sort", 0).put("title", "Welcome").put("content", "Lines are open.")
            .put("show", true).put("tags", JSONArray().put("news")).put("created_at", started).put("updated_at", started))
        .put(JSONObject().put("id", 2).put("sort", 1).put("title", "Draft").put("content", "Not published yet.")
            .put("show", false).put("created_at", started).put("updated_at", started))

    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            path == "/api/v1/passport/auth/login" && exchange.requestMethod == "POST" -> login(exchange)
            path == "/api/v1/user/getSubscribe" -> user(exchange)?.let { exchange.reply(subscribe(it)) }
            path == "/api/v1/user/notice/fetch" -> user(exchange)?.let {
                // Every notice is listed here, including drafts with show set to false; the
                // panel's own notice fetch for users returns only notices marked as shown.
                val all = (0 until notices.length()).map(notices::getJSONObject)
                exchange.send(200, JSONObject().put("data", JSONArray(all)).put("total", all.size))
            }
            path == "/api/v1/client/subscribe" -> subscription(exchange)
            path == "/" -> exchange.send(200, PAGE, "text/html; charset=utf-8")
            else -> exchange.fail(404, "Not found")
        }
    }

    private fun login(exchange: HttpExchange) {
        val form = parseForm(exchange.bodyText())
        val user = users[form["email"].orEmpty().trim()]
        if (user == null || user.password != form["password"]) return exchange.fail(422, "Incorrect email or password")
        val token = UUID.randomUUID().toString().replace("-", "")
        sessions[token] = user
        exchange.reply(JSONObject().put("token", token).put("auth_data", "Bearer $token").put("is_admin", user.admin))
    }

    /** The signed-in user of an "Authorization: Bearer <token>" (or bare token) header, else a 403 reply. */
    private fun user(exchange: HttpExchange): User? {
        val auth = exchange.requestHeaders.getFirst("Authorization").orEmpty().trim()
        return sessions[auth.removePrefix("Bearer").trim()] ?: run { exchange.fail(403, "Not signed in or session expired"); null }
    }

    private fun subscribe(user: User): JSONObject {
        val plan = user.plan
        return JSONObject().put("plan_id", plan?.id).put("token", user.subscribeToken).put("transfer_enable", plan?.transfer)
            .put("u", user.upload).put("d", user.download).put("expired_at", plan?.expires)
            .put("plan", plan?.let { JSONObject().put("id", it.id).put("name", it.name) })
            .put("email", user.email).put("uuid", user.uuid)
            .put("subscribe_url", if (plan == null) "" else "https://panel.example/api/v1/client/subscribe?token=${user.subscribeToken}")
    }

    /** Base64 of one share link per node for a user whose plan is live; nothing for any other token. */
    private fun subscription(exchange: HttpExchange) {
        val token = parseForm(exchange.requestURI.rawQuery)["token"]
        val user = users.values.firstOrNull { it.subscribeToken == token }
        val plan = user?.plan?.takeIf { it.expires > System.currentTimeMillis() / 1000 && user.upload + user.download < it.transfer }
            ?: return exchange.fail(403, "No active plan")
        val links = StubNodes.names.mapIndexed { index, node ->
            val at = "${user.uuid}@127.0.0.1:${StubNodes.port(node)}"
            when (index % 3) {
                0 -> "vless://$at?encryption=none&security=reality&pbk=${StubNodes.publicKey}&sid=${StubNodes.shortId}" +
                    "&sni=www.example.com&fp=chrome&flow=xtls-rprx-vision&type=tcp#$node-${plan.name}"
                1 -> "hysteria2://$at?sni=$node.example#$node-${plan.name}"
                else -> "trojan://$at?security=tls&sni=$node.example#$node-${plan.name}"
            }
        }
        exchange.send(200, Base64.getEncoder().encodeToString(links.joinToString("\n").toByteArray()), "text/plain")
    }

    private fun HttpExchange.reply(data: JSONObject) =
        send(200, JSONObject().put("status", "success").put("message", "").put("data", data).put("error", JSONObject.NULL))

    private fun HttpExchange.fail(status: Int, message: String) =
        send(status, JSONObject().put("status", "fail").put("message", message).put("data", JSONObject.NULL).put("error", JSONObject.NULL))

    // Reads the session PurchaseWebViewActivity stores and shows the page its hash route names.
    private const val PAGE = """<!doctype html><html><head><meta charset="utf-8"><title>Panel</title></head><body>
<h1 id="page"></h1><p id="user"></p><script>
function show() {
  var saved = JSON.parse(localStorage.getItem("XBOARD_ACCESS_TOKEN") || "null");
  document.getElementById("page").textContent = (location.hash.replace(/^#\//, "") || "dashboard");
  document.getElementById("user").textContent = saved && saved.expire > Date.now() ? "Signed in" : "Not signed in";
}
window.onhashchange = show; show();
</script></body></html>"""
}
