/*
 * The legacy FunMeGo account API under https://app.example/api/, kept by a cookie session. The
 * session cookie starts from the saved cookie_header pref; the caller saves cookieHeader() after a
 * login or register. Every call blocks, so callers run it off the main thread. A 401 or a call
 * without a session throws FunmegoAuthException; a reply with success false throws its message.
 */
package io.nekohasekai.sagernet.ui

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class FunmegoApi(prefs: SharedPreferences) {

    private val base = "https://app.example/api/"
    private val cookies = LinkedHashMap<String, String>()

    init {
        prefs.getString("cookie_header", null)?.let { setCookies(it.split(";")) }
    }

    fun hasCookie(): Boolean = synchronized(cookies) { "session" in cookies }

    fun cookieHeader(): String? = synchronized(cookies) {
        cookies.entries.joinToString("; ") { "${it.key}=${it.value}" }.ifEmpty { null }
    }

    /** PNG of a new code; the reply's captcha cookie ties it to the following register. */
    fun captchaImage(): ByteArray = open("captcha", null, false).inputStream.use { it.readBytes() }

    fun register(email: String, password: String, captcha: String, invite: String): JSONObject = request(
        "register", JSONObject().put("email", email).put("password", password)
            .put("captcha", captcha).put("invite", invite), false,
    )

    fun login(email: String, password: String): JSONObject =
        request("login", JSONObject().put("email", email).put("password", password), false)

    /** Ends the session here even when the server cannot be told. */
    fun logout() {
        runCatching { request("logout", JSONObject()) }
        synchronized(cookies) { cookies.remove("session") }
    }

    fun changePassword(old: String, new: String): JSONObject =
        request("password", JSONObject().put("old_password", old).put("new_password", new))

    fun balanceText(): String = request("balance").getString("balance")

    /** Recharge records: amount, balance, description, created_at. */
    fun billingRecords(): JSONArray = request("billing").getJSONArray("records")

    fun ownedLines(): JSONObject = request("lines")

    fun servers(): JSONObject = request("servers")

    fun requestLine(serverId: Int, keepCurrent: Boolean, billingMode: String): JSONObject = request(
        "lines/request", JSONObject().put("server_id", serverId).put("keep_current", keepCurrent)
            .put("billing_mode", billingMode),
    )

    /** can_replace, reason and servers [{id, name}] for one owned line. */
    fun replaceOptions(lineId: Int): JSONObject = request("lines/$lineId/replace")

    fun replaceLine(lineId: Int, serverId: Int): JSONObject =
        request("lines/$lineId/replace", JSONObject().put("server_id", serverId))

    fun lineConfig(lineId: Int): String = request("lines/$lineId/config").getString("config")

    /** available, and config when it is. */
    fun hysteria2Backup(lineId: Int): JSONObject = request("lines/$lineId/hysteria2")

    fun reportAvailability(items: JSONArray): JSONObject =
        request("availability", JSONObject().put("items", items))

    /** Records: id, from (user|support), content, created_at. */
    fun supportMessages(): JSONArray = request("support").getJSONArray("records")

    fun sendSupportMessage(text: String): JSONObject = request("support", JSONObject().put("content", text))

    fun notice(): JSONObject = request("notice", null, false)

    private fun request(path: String, body: JSONObject? = null, session: Boolean = true): JSONObject {
        val reply = open(path, body, session).let { connection ->
            val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
            JSONObject(stream.bufferedReader().use { it.readText() })
        }
        if (!reply.optBoolean("success", false)) throw IOException(reply.optString("message").ifBlank { "请求失败" })
        return reply
    }

    private fun open(path: String, body: JSONObject?, session: Boolean): HttpURLConnection {
        if (session && !hasCookie()) throw FunmegoAuthException("请先登录")
        val connection = (URL(base + path).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000
            readTimeout = 15000
            cookieHeader()?.let { setRequestProperty("Cookie", it) }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(body.toString().toByteArray()) }
            }
        }
        connection.headerFields.forEach { (key, values) ->
            if (key.equals("Set-Cookie", true)) setCookies(values.map { it.substringBefore(';') })
        }
        if (connection.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            synchronized(cookies) { cookies.remove("session") }
            throw FunmegoAuthException("登录已失效，请重新登录")
        }
        return connection
    }

    /** An empty value drops that cookie. */
    private fun setCookies(pairs: List<String>) = synchronized(cookies) {
        pairs.forEach { pair ->
            val name = pair.substringBefore('=').trim()
            val value = pair.substringAfter('=', "").trim()
            if (name.isEmpty()) return@forEach
            if (value.isEmpty()) cookies.remove(name) else cookies[name] = value
        }
    }
}
