/*
 * Drives the connection screen's state. operate runs one suspend action at a time on the
 * process-wide lifecycle scope, with a ticker that redraws every second while it runs. render
 * reads the flags, the entitlement JSON and the node list, then rewrites every view from scratch.
 * disconnect cancels the running action and tells the host to drop the link. Fields such as
 * working, connectionStage, progressStage and message are written by operations and read by
 * render, so each change here is followed by a render call.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale
import kotlin.math.max

// This file shows part 6 of 13 of the FunmegoNewService class. This part covers running an
// operation with its progress ticker, redrawing the screen, saving the chosen line and
// protocol, and disconnecting. The other parts hold the remaining members.
// Used here, declared in other parts:
//   private fun getEnt(): JSONObject?
//   private fun getActive(): Boolean
//   internal fun getLive(): Boolean
//   internal fun cancelAuto()
//   private fun trafficAllowed(n: JSONObject): Boolean
//   private fun now(): Long
//   internal fun nodes(): List<JSONObject>
//   private fun selectedName(): String
//   private fun protocolName(): String
//   private fun money(n: Long): String
//   interface Host
class FunmegoNewService(
    internal val ctx: Context,
    internal val host: Host,
) {
    internal val prefs: SharedPreferences = ctx.getSharedPreferences("funmego_app", Context.MODE_PRIVATE)
    /**
     * The process lifecycle scope lets launched jobs outlive any single screen, and it dispatches
     * on the main thread, which render needs because it touches views.
     */
    internal val scope: LifecycleCoroutineScope = ProcessLifecycleOwner.get().lifecycleScope

    private lateinit var circle: FrameLayout
    private lateinit var circleHint: TextView
    private lateinit var circleIcon: ImageView
    private lateinit var circleLabel: TextView
    private lateinit var cost: TextView
    private lateinit var downloadValue: TextView
    private lateinit var entitlement: TextView
    private lateinit var feeMode: TextView
    private lateinit var flowValue: TextView
    private lateinit var info: TextView
    private lateinit var linesButton: Button
    private lateinit var repair: TextView
    private lateinit var settingsButton: Button
    private lateinit var status: TextView
    private lateinit var stopButton: LinearLayout
    private lateinit var timeValue: TextView
    private lateinit var uploadValue: TextView
    private lateinit var usedValue: TextView

    private var data: JSONObject? = null
    private var lastNode: String? = null
    private var op: Job? = null
    internal var node = ""
    internal var protocol = ""
    private var selectionIntent = 0L
    internal var working = false
    internal var connectionStage = false
    internal var progressStage = ""
    private var progressSince = 0L
    internal var progressTicker: Job? = null
    internal var stopRequested = false
    internal var repairing = false
    private var speedAt = 0L
    internal var message = ""
    /** bumped by each operate() so a superseded operation can tell it is stale */
    internal var operationGeneration = 0L

    /**
     * A call made while working is true is dropped silently, not queued. The captured generation
     * lets the finished job tell whether it is still the current operation.
     */
    internal fun operate(block: suspend () -> Unit) {
        if (working) return
        val generation = ++operationGeneration
        working = true
        message = ""
        progressStage = ""
        // The old ticker is cancelled before it is replaced, so two redraw loops never run at
        // once.
        progressTicker?.cancel()
        // redraw once a second so the waited-seconds counter keeps advancing
        progressTicker = scope.launch {
            while (isActive) {
                render()
                delay(1_000)
            }
        }
        // Rendering right away shows the busy label before block reaches its first suspension
        // point.
        render()
        op = scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // A failure from an operation that a newer operate call has replaced shows
                // nothing.
                if (generation != operationGeneration) return@launch
                // A refusal turns auto mode off both in memory and in prefs. The message then
                // shows in the status line and also as a notice.
                if (e is NetworkRefusedException) {
                    autoOn = false
                    autoKey = ""
                    prefs.edit().putBoolean("auto", false).apply()
                    showMessage(e.message.orEmpty())
                    showNotice(
                        ctx,
                        "auto",
                        e.message.orEmpty(),
                        if (e.message.orEmpty().contains("人工")) 2_000_000 else 1_500_000,
                    )
                } else {
                    showMessage(friendlyServiceFailure(e))
                }
            } finally {
                // This runs after success, failure or cancellation. Only the current generation
                // resets the shared flags, so a stale job cannot clear the state of a newer one.
                if (generation == operationGeneration) {
                    op = null
                    if (progressTicker?.isActive == true) progressTicker?.cancel()
                    progressTicker = null
                    progressStage = ""
                    working = false
                    connectionStage = false
                    stopRequested = false
                    render()
                }
            }
        }
    }

    private fun showMessage(value: String) {
        message = value
        render()
    }

    internal fun render() {
        // The views are lateinit, so any render call made before they are bound is a no-op.
        if (!::circle.isInitialized) return
        val connected = host.connected()
        val ent = getEnt()
        // A pending or stopping entitlement marks a transition, and this value later disables the
        // circle.
        val altered = ent?.optString("state") in listOf("pending", "stopping")
        // The order sets priority: repairing wins over connecting, connecting over working, and
        // working over connected.
        circleLabel.text = when {
            repairing -> "修复中…"
            connectionStage || host.connecting() -> "连接中…"
            working -> "处理中…"
            connected -> "已连接"
            getActive() -> "点击连接"
            getLive() -> "同步中"
            else -> "点击开通"
        }
        circleHint.text = if (connectionStage && !repairing) {
            "点击取消"
        } else {
            "点击断开"
        }
        // The hint shows only when a tap would act, either to disconnect a connected idle link or
        // to cancel a connection stage that is not a repair.
        circleHint.visibility = if (
            (connected && !working) || (connectionStage && !repairing)
        ) View.VISIBLE else View.GONE
        circleIcon.setImageDrawable(ProMobileUi.icon(ctx, "power", if (connected) Color.WHITE else ProMobileUi.green, 40))
        circleLabel.setTextColor(if (connected) Color.WHITE else ProMobileUi.green)
        circleHint.setTextColor(if (connected) Color.WHITE else ProMobileUi.green)
        // Speeds reset to zero when not connected or when the last reading is older than 5 s. For
        // example, a reading 6000 ms old is blanked.
        if (!connected || SystemClock.elapsedRealtime() - speedAt > 5_000) {
            uploadValue.text = "0.0 KB/s"
            downloadValue.text = "0.0 KB/s"
        }
        val healingActive = repairing
        // The circle accepts taps when fully idle, or during a connection stage so it can be
        // cancelled. It never accepts taps during a repair or an entitlement transition.
        circle.isEnabled = !altered &&
            ((!working && !host.connecting()) || (working && connectionStage && !repairing))
        circle.background = ProMobileUi.circle(ctx, connected)
        info.text = if (connected) "$lastNode · ${protocolName()}" else "未连接"
        repair.isVisible = getActive() || healingActive
        repair.text = if (healingActive) "取消修复" else "不能上网？点击修复"
        // While repairing, the button stays enabled so the repair can always be cancelled.
        repair.isEnabled = healingActive || (!working && getActive())
        val state = when (getEnt()?.optString("state")) {
            "pending" -> "同步中"
            "active" -> "使用中"
            "stopping" -> "撤销中"
            else -> "未开通"
        }
        val metered = ent?.optString("mode") == "flex"
        // flex mode shows the time used since start; other modes show the time left until expiry
        val endAt = if (metered) {
            now()
        } else {
            ent?.optLong("expires") ?: 0L
        }
        val startAt = if (metered) {
            ent?.optLong("started")?.takeIf { it > 0 } ?: now()
        } else {
            now()
        }
        val remain = max(0L, endAt - startAt)
        // For example, a remain of 90000 s gives 1 day and 1 hour.
        val remainText = if (remain >= 86400) {
            "${remain / 86400}天${remain % 86400 / 3600}时"
        } else {
            "${remain / 3600}时${remain % 3600 / 60}分"
        }
        // Inside the lambda, node still means the property, because a local val is not in scope
        // within its own initializer.
        val node = nodes().firstOrNull { it.optString("id") == node }
        val tb = data?.optJSONObject("traffic_billing")
        // A billed node with traffic allowed and server totals shows actual use. For example,
        // 2147483648 used bytes gives 2.00GiB. The later branches cover a missing node, free
        // traffic, billing not open, a known per-GiB rate and an unknown rate.
        val flow = when {
            node != null && node.optString("fee_type", "included") != "included" &&
                trafficAllowed(node) && tb != null &&
                tb.has("used_bytes") && tb.has("charged_micro_usd") ->
                "流量 %.2fGiB %s".format(
                    Locale.US,
                    tb.optLong("used_bytes") / 1_073_741_824.0,
                    money(tb.optLong("charged_micro_usd")),
                )
            node == null -> "流量待同步"
            node.optString("fee_type", "included") == "included" -> "流量免费"
            !trafficAllowed(node) -> "流量计费未开放"
            node.has("traffic_rate_micro_usd_per_gib") -> "流量 " +
                "${money(node.optLong("traffic_rate_micro_usd_per_gib"))}/GiB"
            else -> "流量价格待同步"
        }
        usedValue.text = if (!getLive()) "—" else remainText
        timeValue.text = if (getLive()) money(ent?.optLong("charged") ?: 0) else "—"
        // Both prefix forms are stripped so the value field holds only the amount or the state.
        flowValue.text = flow.removePrefix("流量 ").removePrefix("流量")
        feeMode.text = when {
            getLive() && metered -> "自由计时"
            getLive() && ent?.optInt("hours") == 750 -> "包月"
            getLive() -> "包时间"
            else -> "未开通"
        }
        entitlement.text = when {
            getLive() && state != "使用中" -> state
            !getLive() -> "点击圆形按钮选择使用方式"
            else -> ""
        }
        entitlement.isVisible = entitlement.text.isNotEmpty()
        cost.text = ""
        // while an operation runs with a named stage, show the stage and how long it has waited
        status.text = when {
            // The waited time is whole seconds since progressSince, using integer division.
            working && progressStage.isNotBlank() ->
                "$progressStage · 已等待${(SystemClock.elapsedRealtime() - progressSince) / 1000}秒"
            else -> message
        }
        status.isVisible = status.text.isNotBlank()
        linesButton.text = "线路选择\n${selectedName()}"
        settingsButton.text = "连接设置\n${protocolName()}"
        linesButton.isEnabled = !working
        settingsButton.isEnabled = !working
        stopButton.isVisible = getLive() && ent?.optString("mode") == "flex"
        // Stop is disabled during an operation, after a stop was requested, and while the
        // entitlement is stopping.
        stopButton.isEnabled = !working && !stopRequested &&
            ent?.optString("state") != "stopping"
    }

    internal fun persistSelection() {
        // apply writes asynchronously, so the memory values and prefs agree only once the write
        // lands.
        prefs.edit().putString("node", node).putString("protocol", protocol).apply()
    }

    private fun disconnect() {
        // The cancelled op still runs its finally block with an unchanged generation, so it resets
        // the flags and renders again. Setting working to false here updates the screen without
        // waiting for that.
        selectionIntent++
        cancelAuto()
        op?.cancel()
        host.disconnect()
        NewServiceLog.event(ctx, "connect.disconnect")
        working = false
        render()
    }
}
