package io.nekohasekai.sagernet.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleCoroutineScope
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class FunmegoNewService(
    internal val ctx: Context,
    internal val host: Host,
    internal val scope: LifecycleCoroutineScope,
) {
    interface Host {
        fun showPage(page: String)
        fun signedOut(message: String)
        fun account(email: String, balance: String)
        suspend fun connect(response: JSONObject, token: String?, node: String?, protocol: String?)
        fun connected(): Boolean
        fun disconnect()
        fun connecting(): Boolean
        fun diagnosticsChanged()
        suspend fun legacyLogin(email: String, password: String): String
    }

    internal val prefs: SharedPreferences = ctx.getSharedPreferences("new-service", Context.MODE_PRIVATE)

    @Volatile
    internal var token: String? = prefs.getString("token", null)

    internal var node: String? = prefs.getString("node", "")
    internal var protocol: String? = prefs.getString("protocol", "vless")
    private var lastNode: String? = prefs.getString("connected_name", "")
    internal var repairing = false
    private var data: JSONObject? = null

    internal var progressStage = ""
    internal var message = ""
    /** True while connectCurrent() is running. */
    internal var connectionStage: Boolean = false

    /**
     * Fails fast with an IllegalArgumentException when active is false, before connectionStage is
     * set, so the finally block never runs for a refused call. A successful run stores the
     * connected node name, persists the selection and records the elapsed time since started under
     * "connect.duration".
     */
    internal suspend fun connectCurrent() {
        require(active) { "请先开通有效权益" }
        connectionStage = true
        val started = SystemClock.elapsedRealtime()
        try {
            stage("正在获取 " + selectedName() + " · " + protocolName() + " 配置")
            val response = try {
                // TimeoutCancellationException is a subclass of CancellationException, so it is
                // rethrown as an IOException to be handled as an ordinary failure rather than as
                // cancellation.
                api("connection", JSONObject().put("node_id", node).put("protocol", protocol))
            } catch (e: TimeoutCancellationException) {
                throw IOException("获取连接配置超时，请重试")
            }
            // Runs NewServiceCore.bean on the response before host.connect, so an exception it
            // throws ends the attempt before the host is asked to connect.
            NewServiceCore.bean(response)
            stage("正在启动 ${protocolName()} 连接，" + if (repairing) "可点击取消修复" else "可点击圆按钮取消")
            try {
                host.connect(response, token, node, protocol)
            } catch (e: TimeoutCancellationException) {
                throw IOException("VPN启动超时，请重试或点击修复")
            }
            // If the coroutine was cancelled while host.connect ran, this throws here, so
            // lastNode, the stored selection and the connected message are not updated.
            coroutineContext.ensureActive()
            // Prefers the "node" name returned by the server and falls back to selectedName() when
            // the response has none.
            lastNode = response.optString("node", selectedName())
            prefs.edit().putString("connected_name", lastNode).apply()
            persistSelection()
            message = "已连接"
            NewServiceLog.event(
                ctx, "connect.duration",
                mapOf("duration_ms" to SystemClock.elapsedRealtime() - started, "protocol" to protocol)
            )
        } finally {
            // Runs on success, failure and cancellation alike, so the stage flags are always
            // cleared before render() redraws.
            connectionStage = false
            progressStage = ""
            render()
        }
    }

    /** Copies the absolute subscription URL to the clipboard and shows a success dialog; a
     *  clipboard write failure is reported rather than claimed. */
    fun copySubscription() {
        // A missing data object yields an empty path, which fails the prefix check below and shows
        // the cannot-copy dialog.
        val rel = data?.optString("subscription") ?: ""
        if (!loggedIn || !rel.startsWith("/new-service/sub/")) {
            AlertDialog.Builder(ctx).setTitle("无法复制").setMessage("请先登录并同步订阅")
                .setPositiveButton("知道了", null).show(); return
        }
        try {
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The stored value is a relative path, so NewServiceDomains.root() is prepended to
            // build the copied link.
            cm.setPrimaryClip(ClipData.newPlainText("FunMeGo订阅", NewServiceDomains.root() + rel))
            showMessage("订阅已复制")
            AlertDialog.Builder(ctx).setTitle("复制成功").setMessage("订阅链接已复制，可前往其他客户端粘贴使用。")
                .setPositiveButton("知道了", null).show()
        } catch (e: Exception) {
            AlertDialog.Builder(ctx).setTitle("复制失败").setMessage("未能写入剪贴板，请重试。")
                .setPositiveButton("知道了", null).show()
        }
    }

    // Stopping requires explicit confirmation. A pending (not yet effective) subscription
    // is cancelled with its held amount refunded.
    private fun stop() {
        // Auto behaviour is cancelled and the event is logged as soon as the confirmation dialog
        // opens, even if the user then picks the negative button.
        cancelAuto(); NewServiceLog.event(ctx, "entitlement.stop.confirm")
        // The branches are checked in order, so a pending state wins over hourly_prepaid, and a
        // null ent falls through to the plain message.
        val copy = when {
            ent?.optString("state") == "pending" -> "取消尚未生效的申请并退回预扣金额？"
            ent?.optString("billing_unit") == "hourly_prepaid" -> "停止计费并撤销线路？已预付的当前小时不退款。"
            else -> "停止计费并撤销线路？"
        }
        AlertDialog.Builder(ctx).setTitle("停止计费").setMessage(copy)
            .setNegativeButton("取消", null)
            .setPositiveButton("停止计费") { _, _ ->
                operate { api("entitlement/stop", JSONObject()) }
            }.show()
    }

    /**
     * Builds a card-style dialog that has a title row with a close link above the body, shows it,
     * and returns the dialog that is already showing.
     */
    private fun dialog(title: String, body: LinearLayout, scrollBody: Boolean = false): AlertDialog {
        val root = column().apply {
            background = bg(-1)
            setPadding(dp(16), dp(16), dp(16), dp(20))
        }
        val head = row().apply {
            // Zero width with weight 1 makes the title take all remaining space, which pushes the
            // close link to the end of the row.
            addView(label(title, 17f, true), LinearLayout.LayoutParams(0, -2, 1f))
        }
        // The dialog is created before the close link is added so the link's click handler can
        // capture dlg.
        val dlg = AlertDialog.Builder(ctx).setView(root).create()
        head.addView(link("关闭") { dlg.dismiss() })
        root.addView(head, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(14) })
        if (scrollBody) {
            // Cap the body at ~72% of the screen height so the title row stays above
            // the scrolling body; short bodies size themselves.
            root.addView(object : ScrollView(ctx) {
                override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                    // On a 2000 px tall screen the cap is 1440 px. An UNSPECIFIED parent gets
                    // 1440, and a parent offering 1000 gets 1000.
                    val cap = (ctx.resources.displayMetrics.heightPixels * 0.72f).toInt()
                    val measureHeight = if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED)
                        cap else minOf(cap, View.MeasureSpec.getSize(heightMeasureSpec))
                    // AT_MOST rather than EXACTLY lets a short body measure at its natural height
                    // below the cap.
                    super.onMeasure(widthMeasureSpec,
                        View.MeasureSpec.makeMeasureSpec(measureHeight, View.MeasureSpec.AT_MOST))
                }
            }.apply {
                isFillViewport = false
                isVerticalScrollBarEnabled = true
                addView(body)
            }, LinearLayout.LayoutParams(-1, -2))
        } else root.addView(body)
        dlg.setOnShowListener {
            // The window background is made transparent so only the root's own bg(-1) drawable
            // shows behind the content.
            dlg.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dlg.window?.setLayout(
                minOf(ctx.resources.displayMetrics.widthPixels - dp(28), dp(500)), -2
            )
        }
        dlg.show()
        return dlg
    }

    private var nodesDialog: AlertDialog? = null
    private var testingNodes = false
    /**
     * cancelNodeTests increments this counter, so its value after a cancel differs from any value
     * read before it.
     */
    private var nodeTestEpoch = 0L
    private var nodeTestJob: Job? = null

    private var nodeGrid: LinearLayout? = null

    private var nodeScroll: ScrollView? = null
    private var nodeTestButton: Button? = null
    /**
     * Holds the names of nodes still waiting to be tested, while nodeTesting holds the name being
     * tested now. cancelNodeTests resets both.
     */
    private var nodeQueue = emptyList<String>()
    private var nodeTesting = ""

    /** Opens the node picker with its speed test button. */
    private fun openNodes() {
        NewServiceLog.event(ctx, "modal.nodes.open")
        val body = column()

        body.addView(row().apply {
            gravity = Gravity.END
            val test = button("测速(访问真实Google)") { testNodes() }.apply {
                backgroundTintList = null
                background = bg(ProMobileUi.green, ProMobileUi.green, 6)
                setTextColor(-1)
                setPadding(dp(10), dp(5), dp(10), dp(5))
                minimumHeight = dp(34)
                textSize = 11f
            }
            // The button is kept in a field so that code outside this method can reach it while
            // the dialog is open. The dismiss listener clears it.
            nodeTestButton = test
            addView(test)
        }, sectionParams(2))

        val grid = column()
        nodeGrid = grid
        val scroll = ScrollView(ctx).apply {
            isVerticalScrollBarEnabled = true
            addView(grid)
        }
        nodeScroll = scroll
        body.addView(scroll, sectionParams(10))

        // The picker uses the default non-scrolling body because the grid already sits in its own
        // ScrollView.
        val dialog = dialog("线路选择", body)
        nodesDialog = dialog
        // Drop the view references once the dialog closes.
        dialog.setOnDismissListener {
            nodeGrid = null; nodeScroll = null; nodeTestButton = null
            nodesDialog = null
        }
        // The grid is drawn from the data already held before the refresh below completes.
        renderNodes()
        // Refresh the node data once per open.
        scope.launch { try { refresh() } catch (e: CancellationException) { throw e } catch (e: Exception) { error(e) } }
    }

    /**
     * Clears all speed-test state, including the queue and the current node, and redraws the grid
     * so it no longer shows a test in progress.
     */
    private fun cancelNodeTests() {
        nodeTestEpoch++
        nodeTestJob?.cancel()
        nodeTestJob = null
        testingNodes = false
        nodeTesting = ""; nodeQueue = emptyList()
        renderNodes()
    }
}
