/*
 * Keeps a signed-in account's state from the service and passes it to a Host that owns the UI and
 * the connection. refresh() is the main path: under a non-blocking mutex it fetches state, records
 * the server clock, picks a node, replays a stored pending order, settles any stop request, saves
 * the node and then updates the host. A token snapshot taken at the start guards each write, so a
 * session change during a call discards its result.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

class FunmegoNewService(
    private val ctx: Context,
    private val host: Host,
    private val prefs: SharedPreferences
) {
    interface Host {
        fun showPage(page: String)
        fun signedOut(message: String)
        fun connected(): Boolean
        fun connecting(): Boolean
        suspend fun legacyLogin(email: String, password: String): String?
        suspend fun connect(response: JSONObject, token: String, node: String, protocol: String)
        fun disconnect()
        fun account(email: String, balance: String)
        fun diagnosticsChanged()
    }

    var message: String? = null
    var node: String? = null
    /**
     * Volatile because refresh() compares its snapshot against this after each suspending call;
     * changing it cancels the effect of any refresh already in flight.
     */
    @Volatile var token: String? = null

    private val refreshLock = Mutex()
    private var data: JSONObject? = null
    /**
     * Server time in seconds, paired with receivedElapsed so both come from the same response.
     */
    private var serverClock = 0L
    private var receivedElapsed = 0L
    private var balanceStale = false
    var working = false
    var lastRefresh = 0L
    var updatePurchase: (() -> Unit)? = null
    var stopRequested = false

    /** Loads the account state, reconciles a pending order and updates the host. */
    suspend fun refresh() {
        // tryLock makes a concurrent call return at once instead of waiting; the finally block
        // releases the lock on every path.
        if (!loggedIn || !refreshLock.tryLock()) return
        val sessionToken = token
        try {
            val state = api("state")
            if (sessionToken != token) return
            val previousState = ent?.optString("state")
            balanceStale = false
            data = state
            serverClock = state.optLong(
                "server_time",
                System.currentTimeMillis() / 1000
            )
            receivedElapsed = SystemClock.elapsedRealtime()
            val servers = nodes()
            // The saved node stays if the list still has it; otherwise the first "ready" server is
            // chosen, or an empty string if none is ready.
            if (servers.none { it.optString("id") == node }) {
                node = servers.firstOrNull { it.optString("status") == "ready" }
                    ?.optString("id").orEmpty()
            }
            val planState = ent?.optString("state")
            prefs.getString("pending_order", null)?.let { encoded ->
                if (planState in listOf("pending", "active", "stopping")) {
                    try {
                        api("orders", JSONObject(encoded).getJSONObject("body"))
                        if (sessionToken == token) {
                            prefs.edit().remove("pending_order").apply()
                        }
                        NewServiceLog.event(ctx, "order.reconciled")
                    } catch (e: NewServiceApiError) {
                        // Only these statuses drop the pending order; anything else is rethrown.
                        if (e.status in listOf(400, 404, 409) && sessionToken == token) {
                            prefs.edit().remove("pending_order").apply()
                        } else {
                            throw e
                        }
                    }
                }
            }
            if (sessionToken != token) return
            if (planState != previousState) {
                NewServiceLog.event(ctx, "entitlement.state", mapOf("stage" to (planState ?: "")))
            }
            // Once the plan leaves those states, a stop request counts as done. If it is still
            // active and nothing is working, the request is cleared so the user can try again.
            if (planState !in listOf("pending", "active", "stopping")) {
                if (stopRequested) message = "已停止计费，授权已撤销"
                stopRequested = false
            } else if (stopRequested && planState == "active" && !working) {
                stopRequested = false
                message = "停止请求尚未确认，请再次点击停止计费"
            }
            lastRefresh = SystemClock.elapsedRealtime()
            prefs.edit().putString("node", node).apply()
            host.account(prefs.getString("email", "") ?: "", currentBalance())
            render()
            renderNodes()
            updatePurchase?.invoke()
            maybeAutoConnect()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Set before the host is updated, so the account shown after a failed refresh reflects
            // the stale flag.
            balanceStale = true
            if (sessionToken == token) {
                host.account(prefs.getString("email", "") ?: "", currentBalance())
            }
            throw e
        } finally {
            refreshLock.unlock()
        }
    }

}
