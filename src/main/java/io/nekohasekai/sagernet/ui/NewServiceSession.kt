/*
 * Keeps the login session in session.json as current, initial and refresh tokens plus replaced
 * access tokens, with a separate marker file for sign-out. Read-modify-write steps run inside
 * locked, and steps that make a network call recheck the marker before writing. save starts a
 * session, ensure upgrades it to a refresh token once, and renew swaps an expired access token.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

object NewServiceSession {
    private fun dir(ctx: Context) = File(ctx.filesDir, "new-service").apply { mkdirs() }
    private fun file(ctx: Context) = AtomicFile(File(dir(ctx), "session.json"))

    @Synchronized
    private fun <T> locked(ctx: Context, block: () -> T): T {
        RandomAccessFile(File(dir(ctx), "session.lock"), "rw").use { lockFile ->
            lockFile.channel.lock().use { return block() }
        }
    }

    /**
     * Gives null both when nothing has been saved yet and when the file cannot be parsed.
     */
    private fun raw(ctx: Context) = runCatching {
        JSONObject(file(ctx).readFully().toString(Charsets.UTF_8))
    }.getOrNull()

    private fun write(ctx: Context, value: JSONObject) {
        val f = file(ctx)
        val out = f.startWrite()
        try {
            out.write(value.toString().toByteArray(Charsets.UTF_8))
            f.finishWrite(out)
        } catch (t: Throwable) {
            // failWrite discards the partial file, so the previous session.json stays intact
            // before the error propagates.
            f.failWrite(out)
            throw t
        }
    }

    /**
     * Replaced tokens stay in access_history, so after A is refreshed or upgraded to B, both A and
     * B still belong.
     */
    private fun belongs(record: JSONObject, token: String): Boolean {
        if (record.optString("token") == token || record.optString("initial_token") == token) return true
        val history = record.optJSONArray("access_history") ?: return false
        return (0 until history.length()).any { history.optString(it) == token }
    }

    private fun signedOut(ctx: Context) = File(dir(ctx), "session-signed-out").exists()

    /** 返回属于调用方会话的当前 token；已退出时返回空串。 */
    fun token(ctx: Context, fallback: String): String {
        // A caller holding an already refreshed token gets the newer stored one, while an unknown
        // token or a missing record returns the fallback unchanged.
        if (signedOut(ctx)) return ""
        val record = raw(ctx)
        return when {
            record?.optBoolean("signed_out") == true -> ""
            record != null && belongs(record, fallback) -> record.optString("token", fallback)
            else -> fallback
        }
    }

    fun save(ctx: Context, value: JSONObject) = locked(ctx) {
        // A new login lifts any sign-out and replaces the whole record, dropping the access
        // history.
        File(dir(ctx), "session-signed-out").delete()
        val record = JSONObject()
            .put("token", value.getString("token"))
            .put("initial_token", value.getString("token"))
            .put("refresh_token", value.optString("refresh_token"))
        write(ctx, record)
    }

    fun clear(ctx: Context) {
        // Takes no lock and leaves session.json as it is; the marker alone makes token, ensure and
        // renew treat the account as signed out.
        File(dir(ctx), "session-signed-out").writeText("signed-out")
    }

    /** 尚无刷新令牌时，用当前访问令牌升级出长期凭据。 */
    fun ensure(ctx: Context, fallback: String, bg: Boolean) = locked(ctx) {
        if (signedOut(ctx)) throw CancellationException("账号已退出")
        val record = raw(ctx)
        if (record?.optBoolean("signed_out") == true) throw CancellationException("账号已退出")
        if (record != null && !belongs(record, fallback)) throw CancellationException("账号已变化")
        // A missing record counts as having no refresh token, so it is upgraded too.
        if (fallback.isBlank() || !record?.optString("refresh_token").isNullOrBlank()) return@locked
        val response = NewServiceNet.direct(ctx, fallback, "session/upgrade", JSONObject(), bg)
        // clear takes no lock, so a sign-out can land during the request and must stop the write.
        if (signedOut(ctx)) throw CancellationException("账号已退出")
        write(
            ctx,
            JSONObject()
                .put("token", response.getString("token"))
                .put("initial_token", response.getString("token"))
                .put("refresh_token", response.getString("refresh_token"))
                .put("access_history", JSONArray().put(fallback))
        )
    }

    /** 同一进程内串行刷新；磁盘仍是跨进程真相源。 */
    fun renew(ctx: Context, failed: String, bg: Boolean): String = locked(ctx) {
        if (signedOut(ctx)) throw CancellationException("账号已退出")
        val record = raw(ctx) ?: throw NewServiceApiError(401, "登录已过期，请重新登录")
        if (record.optBoolean("signed_out") || !belongs(record, failed)) throw CancellationException("账号已变化")
        // Another caller already refreshed this token, so the newer one is returned without a
        // request.
        if (record.optString("token") != failed) return@locked record.getString("token")
        val refresh = record.optString("refresh_token")
        if (refresh.isBlank()) throw NewServiceApiError(401, "请重新登录一次以启用长期登录")
        val response = NewServiceNet.direct(
            ctx,
            "",
            "session/refresh",
            JSONObject().put("refresh_token", refresh),
            bg
        )
        if (signedOut(ctx)) throw CancellationException("账号已退出")
        // A record with token A and an empty history becomes token B with history [A].
        val history = record.optJSONArray("access_history") ?: JSONArray()
        history.put(record.getString("token"))
        record.put("access_history", history)
        record.put("token", response.getString("token"))
        write(ctx, record)
        record.getString("token")
    }
}
