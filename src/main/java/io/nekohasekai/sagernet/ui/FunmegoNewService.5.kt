/*
 * Holds the sign-in, polling and auto-connect state for a service screen, and hands display,
 * connection and legacy login work to a Host. start() shows the stored email and calls resume().
 * resume() starts a lifecycle-scoped loop that ticks every second, calls refresh() when its
 * interval is due, and then renders. pause() and destroy() stop that loop. logout() and a 401
 * passed to error() both clear the token, data and saved session before signing out. The mutable
 * fields are shared between the poll loop, operations and these handlers.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleCoroutineScope
import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class FunmegoNewService(
    internal val ctx: Context,
    internal val host: Host,
    internal val scope: LifecycleCoroutineScope,
    internal val prefs: SharedPreferences,
) {
    /**
     * connect and legacyLogin are suspend functions, so they can only be called from coroutines
     * such as the poll loop or an operate block.
     */
    interface Host {
        fun account(email: String, balance: String)
        fun signedOut(message: String)
        suspend fun connect(response: JSONObject, token: String, node: String, protocol: String)
        fun disconnect()
        fun showPage(page: String)
        suspend fun legacyLogin(email: String, password: String): String
        fun connected(): Boolean
        fun connecting(): Boolean
        fun diagnosticsChanged()
    }

    /**
     * Both logout and a 401 reset this to empty. maybeAutoConnect compares it with autoSession, so
     * signing in again drops a pending auto-connect.
     */
    @Volatile internal var token = ""
    private var data: JSONObject? = null
    private var op: Job? = null
    private var poll: Job? = null
    private var pendingReport: JSONObject? = null
    internal var stopRequested = false
    internal var lastRefresh = 0L
    /**
     * A non-blank value marks an awaited auto-connect. autoSession ties it to one token, and
     * autoStarted is checked against the time of the user's last stop.
     */
    private var autoEntitlement = ""
    private var autoSession = ""
    private var autoStarted = 0L
    internal var working = false
    internal var repairing = false
    internal var operationGeneration = 0L
    private var selectionIntent = 0L
    private var nodeTestJob: Job? = null
    /**
     * Uses insertion order, and logout clears it together with the node test job.
     */
    private val nodeResults = LinkedHashMap<String, Long>()
    private var reportText = ""
    private var reportFile: File? = null

    internal var node = ""
    internal var message = ""
    internal var settings: AlertDialog? = null
    private var purchase: AlertDialog? = null
    private var nodesDialog: AlertDialog? = null

    /**
     * A busy state, an unready entitlement or an inactive state returns early and keeps the wait.
     * A live connection, a changed token, a user stop at or after autoStarted, or a state outside
     * pending/active cancels it.
     */
    internal fun maybeAutoConnect() {
        if (autoEntitlement.isBlank() || working || host.connecting()) return
        if (host.connected()) return cancelAuto()
        if (token != autoSession || NewServiceLease.lastUserStop(ctx) >= autoStarted) return cancelAuto()
        val current = ent ?: return
        if (current.optString("id") != autoEntitlement) return
        if (current.optString("state") !in listOf("pending", "active")) return cancelAuto()
        if (!active) return
        // The current node is kept if it is still eligible; otherwise the first eligible node is
        // used.
        val target = nodes().firstOrNull { it.optString("id") == node && eligible(it) }
            ?: nodes().firstOrNull { eligible(it) } ?: return
        node = target.getString("id")
        // Auto-connect is cancelled before launching, so only one attempt is made.
        cancelAuto()
        // Cancellation is rethrown. Other failures go through error(), and then the message is
        // replaced with a partial-success text.
        operate { try { connectCurrent(); message = "已开通并连接" } catch (e: CancellationException) { throw e } catch (e: Exception) { error(e); message = "权益已开通，连接未完成，请点击连接或使用修复" } }
    }

    fun start() {
        NewServiceLog.event(ctx, "app.start")
        if (loggedIn) host.account(prefs.getString("email", "").orEmpty(), "待同步")
        resume()
    }

    fun resume() {
        NewServiceLog.event(ctx, "ui.resume")
        poll?.cancel()
        poll = scope.launch {
            while (isActive) {
                // Poll faster while a change is in flight or the node list is open.
                val interval = when {
                    // For example, with state "pending" a refresh runs about every 2s; with no
                    // pending change and no open node list, about every 10s.
                    autoEntitlement.isNotBlank() || stopRequested -> 2_000L
                    ent?.optString("state") in listOf("pending", "stopping") -> 2_000L
                    nodesDialog?.isShowing == true -> 3_000L
                    else -> 10_000L
                }
                if (loggedIn && (lastRefresh == 0L || SystemClock.elapsedRealtime() - lastRefresh >= interval)) {
                    // Stamping the time on failure makes a failing refresh wait a full interval
                    // instead of retrying on every 1s tick.
                    try { refresh() } catch (e: CancellationException) { throw e } catch (e: Exception) { error(e); lastRefresh = SystemClock.elapsedRealtime() }
                }
                render()
                delay(1_000)
            }
        }
        // Zeroing this makes the next tick refresh at once instead of waiting out an interval
        // timed from before the pause.
        lastRefresh = 0L
    }

    fun pause() { NewServiceLog.event(ctx, "ui.pause"); poll?.cancel(); poll = null; cancelNodeTests() }
    /**
     * Cancels the node tests and the auto-connect, stops polling, and dismisses any open dialogs.
     */
    fun destroy() { nodeTestJob?.cancel(); cancelAuto(); pause(); if (repairing) cancelRepair(); nodesDialog?.dismiss(); settings?.dismiss(); purchase?.dismiss() }
    fun nativeChanged() = render()
    suspend fun notifications(since: Int) = api("notifications/latest", JSONObject().put("since", since).put("limit", 20))
    fun notificationAccount() = prefs.getString("email", "").orEmpty()
    /**
     * Runs outside operate, so it neither waits for nor blocks a running operation.
     */
    fun refreshNow() { lastRefresh = 0L; scope.launch { try { refresh() } catch (e: Exception) { error(e) } } }

    /**
     * The email is saved only after legacyLogin returns a token.
     */
    fun login(incomingEmail: String, password: String) = operate {
        val email = incomingEmail.trim()
        token = host.legacyLogin(email, password)
        prefs.edit().putString("email", email).apply()
        refresh()
    }

    fun logout() {
        NewServiceLog.event(ctx, "login.logout")
        // The old token is captured before the session is cleared, so the server logout can still
        // authenticate. Bumping operationGeneration and cancelling op ends any operation in
        // flight.
        cancelAuto(); pendingReport = null; reportText = ""; reportFile = null; val old = NewServiceSession.token(ctx, token); NewServiceSession.clear(ctx); operationGeneration++; op?.cancel()
        repairing = false; host.disconnect(); selectionIntent++; nodeTestJob?.cancel(); nodeResults.clear()
        token = ""; data = null
        prefs.edit().remove("token").remove("pending_order").apply()
        stopRequested = false; working = false; nodesDialog?.dismiss(); purchase?.dismiss(); settings?.dismiss()
        host.signedOut("已退出登录")
        render()
        // This network call runs in the background and swallows every Throwable, so a local
        // sign-out never depends on the network.
        scope.launch(Dispatchers.IO) { try { NewServiceNet.request(ctx, old, "logout", JSONObject()) } catch (_: Throwable) {} }
    }

    internal fun error(e: Exception) {
        if (e is CancellationException) return
        NewServiceLog.event(ctx, "ui.operation.failed", mapOf("status" to ((e as? NewServiceApiError)?.status ?: 0), "reason" to e.javaClass.simpleName))
        // An exception with a null message yields "操作失败：请检查网络后重试".
        message = if (e is NewServiceApiError) e.message.orEmpty() else "操作失败：" + (e.message ?: "请检查网络后重试")
        if (e is NewServiceApiError && e.status == 401) {
            cancelAuto()
            pendingReport = null; reportText = ""; reportFile = null; token = ""; data = null
            NewServiceSession.clear(ctx)
            prefs.edit().remove("token").apply()
            host.disconnect()
            host.signedOut("登录已过期，请重新登录")
        }
        // After a 401 the token has just been cleared, so this also fires and passes on the
        // current message.
        if (!loggedIn) {
            host.signedOut(message)
        }
        render()
    }

}
