/*
 * Builds the node picker grid and the connection settings dialog from JSON node records and from
 * selection and test state kept on the instance. renderNodes rebuilds the whole grid from nodes(),
 * nodeResults and the test queue on every call, so a change to test progress, working or node only
 * shows after it runs again. openSettings offers the two protocols. Picking a new one bumps
 * selectionIntent, clears results, stops tests, saves the choice and reconnects through operate if
 * a session was up. For Reality it then loads domain options in a coroutine and fills the dialog
 * only if nothing changed meanwhile.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleCoroutineScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

class FunmegoNewService(
    internal val ctx: Context,
    internal val host: Host,
    internal val scope: LifecycleCoroutineScope,
) {
    /**
     * Null until assigned elsewhere; renderNodes returns early while either this or nodeScroll is
     * missing.
     */
    private var nodeGrid: LinearLayout? = null
    private var nodeScroll: ScrollView? = null
    private var nodeTestButton: Button? = null
    /**
     * Latency in milliseconds per node id, where a negative value means unreachable; its size is
     * shown as progress against nodeQueue.size.
     */
    private val nodeResults = linkedMapOf<String, Long>()
    /**
     * Incremented on every protocol switch made in openSettings.
     */
    private var selectionIntent = 0L
    private var nodeQueue: List<String> = emptyList()
    /**
     * Id of the node being measured right now; only read while testingNodes is true.
     */
    private var nodeTesting: String? = null
    private var testingNodes = false
    internal var settings: AlertDialog? = null
    internal var working = false
    internal var node: String? = null
    internal var protocol: String? = null
    private fun renderNodes() {
        val nodeGrid = nodeGrid ?: return
        val nodeScroll = nodeScroll ?: return
        // The offset is captured before removeAllViews and restored after layout through post,
        // because rebuilding the children moves the scroll position.
        val scrollY = nodeScroll.scrollY
        nodeGrid.removeAllViews()
        nodeGrid.setPadding(0, 0, 0, dp(18))
        // While testing, the label shows progress as results over queue size, for example 3/10.
        nodeTestButton?.text = "${if (testingNodes) "测速中 ${nodeResults.size}/${nodeQueue.size}" else "测速"}(访问真实Google)"
        nodeTestButton?.isEnabled = !testingNodes && active && !working
        val items = nodes()
        if (items.isEmpty()) nodeGrid.addView(label("暂无可用线路"))
        // Cards are laid out two per row, so 5 nodes give rows of 2, 2 and 1.
        items.chunked(2).forEach { rowItems ->
            val row = row()
            rowItems.forEachIndexed { index, item ->
                val nodeId = item.optString("id")
                // A node without fee_type counts as included, which means free traffic.
                val included = item.optString("fee_type", "included") == "included"
                val selected = nodeId == node
                val eligible = eligible(item)
                val card = column().apply {
                    background = ProMobileUi.card(
                        ctx,
                        if (selected) 0xFFEDF9F1.toInt() else Color.WHITE,
                        8,
                        if (selected) ProMobileUi.green else ProMobileUi.line
                    )
                    setPadding(dp(10), dp(8), dp(10), dp(8))
                    alpha = if (eligible) 1f else 0.55f
                    contentDescription = item.optString("name")
                    isEnabled = eligible && !working
                    setOnClickListener { chooseNode(nodeId) }
                }
                val rawMs = nodeResults[nodeId]
                // A measured result outranks testing, queued, selected and untested, in that
                // order; for example rawMs -1 shows unreachable even for the selected node.
                val state = when {
                    rawMs != null -> if (rawMs >= 0) "$rawMs ms" else "不可达"
                    testingNodes && nodeTesting == nodeId -> "测速中…"
                    testingNodes && nodeId in nodeQueue -> "待测"
                    selected -> "已选择"
                    else -> "未测试"
                }
                val header = row().apply {
                    addView(label(if (included) "流量免费" else "流量收费", 10f).apply {
                        setTextColor(if (included) ProMobileUi.green else 0xFFA56827.toInt())
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                    addView(label(state, 10f).apply { setTextColor(ProMobileUi.green) })
                }
                card.addView(header)
                card.addView(label(item.optString("name"), 13f).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                }, sectionParams(4))
                val detail = row()
                val load = item.optJSONObject("bandwidth_load")
                val loadColor = load?.optString("color").orEmpty()
                // Only an exact #RRGGBB string is parsed. Anything else, including #AARRGGBB or a
                // missing color, falls back to gray, so parseColor never sees a malformed value.
                val tone = if (loadColor.matches(Regex("#[0-9a-fA-F]{6}"))) Color.parseColor(loadColor) else 0xFF79867F.toInt()
                // Ineligible nodes show their status in place of load: offline, maintenance, or
                // otherwise authorization syncing.
                val loadLabel = if (!eligible) {
                    when (item.optString("status")) {
                        "offline" -> "离线"
                        "maintenance" -> "维护中"
                        else -> "授权同步中"
                    }
                } else load?.optString("name").orEmpty().ifBlank { "负载暂无数据" }
                detail.addView(label(loadLabel, 9f).apply {
                    setTextColor(Color.WHITE)
                    background = bg(tone, tone, 3)
                    setPadding(dp(3), dp(1), dp(3), dp(1))
                })
                // Paid nodes show a per-GiB price only when the rate field exists and a pending
                // text otherwise; free nodes always show a zero price.
                val rate = if (!included) {
                    if (item.has("traffic_rate_micro_usd_per_gib")) money(item.optLong("traffic_rate_micro_usd_per_gib")) + "/GiB" else "费率待同步"
                } else "$0.00/GB"
                detail.addView(label(rate, 9f).apply {
                    setTextColor(ProMobileUi.muted)
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                }, LinearLayout.LayoutParams(0, -2, 1f).also { it.marginStart = dp(4) })
                card.addView(detail, sectionParams(4))
                // Each card has a fixed 78dp height, and only the first card of a row gets the 8dp
                // gap on its end side.
                row.addView(card, LinearLayout.LayoutParams(0, dp(78), 1f).apply {
                    if (index == 0) marginEnd = dp(8)
                })
            }
            // A lone last card is paired with an empty view of the same weight so it keeps half
            // the width instead of stretching.
            if (rowItems.size == 1) row.addView(View(ctx), LinearLayout.LayoutParams(0, dp(78), 1f).apply { marginStart = dp(8) })
            nodeGrid.addView(row, sectionParams(6))
        }
        // (n + 1) / 2 rounds the row count up and is capped at three visible rows. For example, 5
        // nodes give 3 rows and 7 give 4, capped to 3, while 0 still reserves 1. Each row takes
        // 84dp, a 78dp card plus a 6dp top margin, and 18dp is added for the bottom padding. The
        // result never exceeds 53% of the screen height.
        val rows = maxOf(1, (items.size + 1) / 2).coerceAtMost(3)
        nodeScroll.layoutParams = LinearLayout.LayoutParams(-1, minOf(dp(rows * 84 + 18), (ctx.resources.displayMetrics.heightPixels * 0.53).toInt()))
        // Keep the list at the same position after rebuilding it.
        nodeScroll.post { nodeScroll.scrollTo(0, scrollY) }
    }

    private fun styleChoice(button: Button, selected: Boolean) {
        button.isSelected = selected
        // The tint is cleared so the theme does not recolor the custom background; the selected
        // choice gets a bordered green fill.
        button.backgroundTintList = null
        button.background = if (selected) bg(0xFFDFF4E7.toInt(), 0xFF31A269.toInt()) else bg(0xFFF7FAF8.toInt())
    }

    /**
     * Full width and wrap-content height, with the top margin given in dp.
     */
    private fun sectionParams(top: Int) = LinearLayout.LayoutParams(-1, -2).also { it.topMargin = dp(top) }

    internal fun openSettings() {
        NewServiceLog.event(ctx, "modal.settings.open", mapOf("node_id" to node, "protocol" to protocol))
        val root = column()
        root.addView(label("协议", 13f, true))
        val protocols = row()
        listOf("reality", "hysteria2").forEach { value ->
            val title = if (value == "reality") "Reality" else "Hysteria2"
            protocols.addView(button("$title${if (protocol == value) " · 当前" else ""}") {
                // Taps are ignored while working and on the protocol already in use.
                if (!working && protocol != value) {
                    selectionIntent += 1
                    // Old results are dropped, and running tests and auto work are cancelled,
                    // before the protocol changes.
                    nodeResults.clear()
                    cancelNodeTests()
                    cancelAuto()
                    // Connection state is read before switching, so a reconnect happens only if a
                    // session was already up.
                    val reconnect = host.connected()
                    NewServiceLog.event(ctx, "protocol.select", mapOf("protocol" to value))
                    protocol = value
                    persistSelection()
                    // The dialog closes and the screen re-renders before operate runs the
                    // reconnect.
                    settings?.dismiss()
                    render()
                    operate {
                        if (reconnect) VpnController.reconnect(ctx, "切换${protocolName()}")
                    }
                }
            }.also { styleChoice(it, protocol == value) }, LinearLayout.LayoutParams(0, dp(48), 1f).also { if (value == "reality") it.marginEnd = dp(10) })
        }
        root.addView(protocols, sectionParams(8))
        // This container is attached only for Reality; for other protocols it stays detached and
        // nothing fills it.
        val domain = column()
        if (protocol == "reality") {
            domain.addView(label("正在加载伪装域名…"))
            root.addView(domain, sectionParams(20))
        }
        root.addView(link("上报诊断日志") { exportLogs() }, sectionParams(18))
        settings = dialog("连接设置 · ${protocolName()}", root)
        // Dialog and node are snapshotted so the async answer can detect a reopen or a node
        // change.
        val current = settings
        val configNode = node
        if (protocol == "reality") {
            scope.launch {
                try {
                    val response = api("sni/options", JSONObject().put("node_id", configNode))
                    val options = response.getJSONArray("options")
                    val configured = response.getString("current")
                    // Ignore the answer once the dialog, node or protocol has changed.
                    if (settings !== current || settings?.isShowing != true || node != configNode || protocol != "reality") return@launch
                    domain.removeAllViews()
                    domain.addView(label("伪装域名", 12f, true))
                    val spinner = Spinner(ctx)
                    // Blank and duplicate parts are dropped, so group "A", label "A" and sni
                    // "x.com" become "A · x.com".
                    val labels = (0 until options.length()).map { index ->
                        val item = options.getJSONObject(index)
                        listOf(item.optString("group"), item.optString("label"), item.getString("sni"))
                            .filter(String::isNotBlank).distinct().joinToString(" · ")
                    }
                    spinner.adapter = object : ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_dropdown_item, labels) {}
                    spinner.minimumHeight = dp(44)
                    // Preselects the option matching the configured sni, or the first one if none
                    // matches, without animation.
                    spinner.setSelection((0 until options.length()).firstOrNull { options.getJSONObject(it).getString("sni") == configured } ?: 0, false)
                    spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            val sni = options.getJSONObject(position).getString("sni")
                            // The listener also fires for the initial selection; matching the
                            // configured sni returns here, and a stale node does too, so only real
                            // changes are logged.
                            if (sni == configured || node != configNode) return
                            NewServiceLog.event(ctx, "sni.select", mapOf("node_id" to configNode, "sni" to sni))
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) = Unit
                    }
                    domain.addView(spinner, sectionParams(6))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    domain.removeAllViews()
                    // The retry link dismisses the dialog and reopens it, which fetches the
                    // options again.
                    domain.addView(link("加载失败，点击重试") { settings?.dismiss(); openSettings() })
                    error(e)
                }
            }
        }
    }

}
