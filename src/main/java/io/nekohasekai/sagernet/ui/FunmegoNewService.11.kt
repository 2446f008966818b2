/*
 * Runs a purchase flow and a fallback connectivity test against the service's JSON API. directOpen
 * compares the chosen mode with a fresh quote. Before submitting, it saves the order under the
 * pending_order preference so that an unconfirmed attempt can be resent with the same request key.
 * It then records the returned entitlement, session token and start time for an automatic connect.
 * testRepairResponse probes the fallback Hysteria2 settings from a repair response on the IO
 * dispatcher, bounded by a seven-second timeout.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleCoroutineScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

class FunmegoNewService(
    internal val ctx: Context,
    internal val scope: LifecycleCoroutineScope,
    internal val prefs: SharedPreferences,
) {
    /**
     * Elapsed-realtime milliseconds taken when an order is accepted, set together with
     * autoEntitlement and autoSession.
     */
    private var autoStarted = 0L
    private var data: JSONObject? = null
    internal var lastRefresh = 0L
    private var purchase: AlertDialog? = null
    internal var updatePurchase: (() -> Unit)? = null
    internal var working = false
    @Volatile
    internal var token: String? = null
    internal var message = ""
    private var purchaseProgress = ""
    private var autoEntitlement = ""
    private var autoSession: String? = null
    private var selectedMode = ""
    private var hours = 0

    private fun directOpen() {
        NewServiceLog.event(ctx, "order.click", mapOf("stage" to selectedMode, "hours" to hours))
        // A click is logged even when it is ignored because another operation is running or the
        // price is not ready.
        if (working || !priceReady()) return
        purchaseProgress = if (prefs.contains("pending_order")) "正在确认上次申请…" else "正在确认价格…"
        operate {
            try {
            updatePurchase?.invoke()
            val oldText = prefs.getString("pending_order", null)
            // Only reserved orders keep their hours in the stored order; every other mode stores
            // 0, and that is the value sameOrder compares.
            val requested = if (selectedMode == "reserved") hours else 0
            val pending = oldText?.let { JSONObject(it) }
            if (pending != null) {
                // A stored pending order must be retried unchanged. If the current choice differs,
                // the selection is switched back to the stored mode and hours (0 becomes 24) and
                // the check fails with its message.
                check(NewServiceRules.sameOrder(selectedMode, requested, pending.getString("mode"), pending.getInt("hours"))) {
                    selectedMode = pending.getString("mode")
                    hours = pending.getInt("hours").takeIf { it > 0 } ?: 24
                    "上次申请结果未确认，请重试原申请后再更改选择"
                }
            }
            val order = pending ?: run {
                // This is the price the user saw: the flex rate from the loaded data, otherwise
                // estimate(). A differing quote, or a changed flex billing unit, triggers
                // refresh() and aborts.
                val expected = if (selectedMode == "flex") data!!.getJSONObject("price").getLong("flex") else estimate()
                val quote = api("quote", JSONObject().put("mode", selectedMode).put("hours", hours))
                val quoted = quote.getLong(if (selectedMode == "flex") "flex_rate" else "amount")
                require(quoted > 0) { "报价尚未就绪" }
                val unit = quote.optString("flex_billing", "elapsed")
                check(quoted == expected && (selectedMode != "flex" || unit == data!!.getJSONObject("price").optString("flex_billing", "elapsed"))) { refresh(); "价格或计费规则已更新，请核对后重新开通" }
                JSONObject().put("mode", selectedMode).put("hours", requested).put("body", JSONObject().put("quote_id", quote.getString("id")).put("request_key", UUID.randomUUID().toString()).put("billing_unit", unit)).also {
                    // The order is committed synchronously before the network call, so a lost
                    // response leaves it to be resent with the same quote id and request key.
                    prefs.edit().putString("pending_order", it.toString()).commit()
                }
            }
            purchaseProgress = "正在开通，请稍候…"
            updatePurchase?.invoke()
            val result = try {
                api("orders", order.getJSONObject("body"))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A 400 drops the pending copy and rethrows. A 401 rethrows and keeps it. Any
                // other failure also keeps it and asks the user to retry the original order.
                if (error is NewServiceApiError && error.status == 400) {
                    prefs.edit().remove("pending_order").apply(); throw error
                }
                if (error is NewServiceApiError && error.status == 401) throw error
                throw IllegalStateException("暂未确认申请结果，请重试原申请。", error)
            }
            prefs.edit().remove("pending_order").apply()
            NewServiceLog.event(ctx, "order.submitted")
            purchase?.dismiss()
            val state = result.optJSONObject("entitlement")?.optString("state")
            // An entitlement that is already stopped, expired or failed ends the flow without
            // arming the auto-connect fields.
            if (state in listOf("stopped", "expired", "failed")) {
                refresh()
                message = "上次申请已结束，请重新点击开通"
                return@operate
            }
            message = "已提交，正在同步授权…"
            autoEntitlement = result.optJSONObject("entitlement")?.optString("id").orEmpty()
            autoSession = token
            autoStarted = SystemClock.elapsedRealtime()
            // The auto fields are already set when this runs; a blank id fails with a message
            // asking the user to refresh.
            require(autoEntitlement.isNotBlank()) { "申请已提交，请刷新查看权益" }
            lastRefresh = 0
            message = "已提交，授权就绪后将自动连接，请勿重复申请"
            } finally {
                // Runs whether the order succeeded or threw, so stale progress text is never left
                // behind.
                purchaseProgress = ""
            }
        }
    }

    /**
     * When the timeout fires, the suspension is cancelled, which cancels the launched task through
     * invokeOnCancellation. The caller then receives the timeout exception.
     */
    internal suspend fun testRepairResponse(response: JSONObject, sni: String? = null): Boolean = withTimeout(7_000) {
        suspendCancellableCoroutine { continuation ->
            val task = scope.launch(Dispatchers.IO) {
                try {
                    val choices = checkNotNull(response.optJSONArray("fallback_hysteria2_settings"))
                    check(choices.length() > 0)
                    for (i in 0 until choices.length()) {
                        val choice = choices.getJSONObject(i)
                        val endpoint = checkNotNull(choice.optJSONObject("fallback_endpoint"))
                        val option = checkNotNull(endpoint.optJSONArray("ports")).getString(0)
                        // Host and port come from the endpoint fields first; otherwise the first
                        // ports entry is split at its last colon, so an entry ending in ":443"
                        // gives port 443.
                        val host = endpoint.optString("host").ifBlank { option.substringBeforeLast(":") }
                        val port = endpoint.optInt("port").takeIf { it > 0 } ?: option.substringAfterLast(":").toInt()

                        val password = choice.optString("password")
                        check(password.isNotBlank())
                        // With an SNI, a choice passes only if endpoint, handshake and control
                        // latencies are all measured and assessFallback accepts them. Any missing
                        // measurement moves on to the next choice.
                        if (sni != null) {
                            val endpointLatency = fallbackEndpointLatency(host, port) ?: continue
                            val handshakeLatency = fallbackHandshakeLatency(host, port, sni, password) ?: continue
                            val control = fallbackControlLatency(host, port, sni, password) ?: continue
                            if (assessFallback(endpointLatency, handshakeLatency, control)) continuation.resume(true) { }
                            continue
                        }
                        // Without an SNI, the first choice decides. A false proxy result leaves
                        // the answer to the completion handler below.
                        if (proxyFallbackThroughSagerNet(host, port, password)) continuation.resume(true) { }
                        return@launch
                    }
                    continuation.resume(false) { }
                } catch (_: Exception) {
                    // Parse failures, such as a missing settings array or a blank password, answer
                    // false unless an answer was already given.
                    if (continuation.isActive) continuation.resume(false) { }
                }
            }
            continuation.invokeOnCancellation { task.cancel() }
            // A task that ends without an answer counts as a failed test.
            task.invokeOnCompletion { if (continuation.isActive) continuation.resume(false) { } }
        }
    }

}
