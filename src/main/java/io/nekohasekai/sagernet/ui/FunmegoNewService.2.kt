/*
 * Builds the home screen's control panel in code: a large circular connect toggle, a repair link,
 * a status line, two action buttons and a billing card with usage cells and a stop-billing button.
 * createPanel creates every view, stores each one in a lateinit field so later updates can write
 * into it, and wires taps to Host and to the class's own connect, repair and billing actions. The
 * state fields in the class decide what a tap on the circle does. createPanel must run before
 * anything reads the lateinit views, and it ends by calling render once they are all set.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.Job

class FunmegoNewService(private val ctx: Context, private val host: Host) {

    /**
     * Reading any of these before createPanel has run throws UninitializedPropertyAccessException,
     * because only createPanel assigns them.
     */
    private lateinit var entitlement: TextView; private lateinit var usedValue: TextView; private lateinit var timeValue: TextView; private lateinit var uploadValue: TextView; private lateinit var downloadValue: TextView; private lateinit var cost: TextView; private lateinit var feeMode: TextView; private lateinit var status: TextView; private lateinit var circle: FrameLayout; private lateinit var circleIcon: ImageView; private lateinit var circleLabel: TextView; private lateinit var circleHint: TextView; private lateinit var repair: TextView; private lateinit var linesButton: Button; private lateinit var settingsButton: Button; private lateinit var stopButton: LinearLayout; private lateinit var flowValue: TextView; private lateinit var homePanel: LinearLayout
    /**
     * op keeps the running job so that a tap during the connection stage can cancel it; working,
     * connectionStage and repairing together decide whether such a tap cancels or toggles.
     */
    private var info: TextView? = null; private var op: Job? = null; private var working = false; private var repairing = false; private var connectionStage = false; private var progressStage = ""; private var message = ""
    /**
     * Cleared and refilled on each createPanel call, so building the panel again does not keep
     * views from an earlier build.
     */
    private val homeSpacing = mutableListOf<View>()

    fun createPanel(): LinearLayout {
        // Adds a captioned value cell to the given row and returns the value view.
        fun value(parent: LinearLayout, text: String): TextView { val l = column(); l.addView(label(text, 10f).also { it.setTextColor(ProMobileUi.muted) }); val v = label("—", 15f, true).also { it.setTextColor(ProMobileUi.green) }; l.addView(v, sectionParams(3)); parent.addView(l, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); return v }
        val page = column().apply { setPadding(dp(2), dp(2), dp(2), dp(2)); gravity = Gravity.CENTER_HORIZONTAL }
        homePanel = page
        homeSpacing.clear()
        // entry is the same view as page, so everything added to entry goes into homePanel.
        val entry = page
        circle = FrameLayout(ctx).apply {
            background = ProMobileUi.circle(ctx, false)
            contentDescription = "连接或断开"
            setOnClickListener {
                // The login check comes first, so a logged-out tap never reaches the cancel,
                // connect or purchase branches.
                if (!loggedIn) { showMessage("请先登录账号"); return@setOnClickListener }
                // A tap while a connection is in progress cancels it: it cancels op, tells the
                // host to disconnect, clears the progress stage and re-renders with a cancel
                // message; during a repair this branch is skipped.
                if (working && connectionStage && !repairing) { op?.cancel(); host.disconnect(); message = "已取消连接"; progressStage = ""; render(); return@setOnClickListener }
                // Checked in order: connected means disconnect, active means connect through
                // operate, and otherwise purchase only when live is false; a tap with active false
                // and live true does nothing.
                if (host.connected()) disconnect() else if (active) operate { connectFlow() } else if (!live) openPurchase()
            }
        }
        val node = column().apply { gravity = Gravity.CENTER }
        circleIcon = ImageView(ctx).apply { setImageDrawable(ProMobileUi.icon(ctx, "power", ProMobileUi.green, 40)) }
        node.addView(circleIcon, LinearLayout.LayoutParams(dp(40), dp(40)).also { it.bottomMargin = dp(5) })
        circleLabel = label("点击开通", 20f, true).also { it.gravity = Gravity.CENTER }
        circleHint = label("点击断开", 11f).also { it.gravity = Gravity.CENTER }
        node.addView(circleLabel); node.addView(circleHint, sectionParams(4))
        circle.addView(node, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        entry.addView(circle, LinearLayout.LayoutParams(dp(206), dp(206)).also { it.topMargin = dp(2); it.bottomMargin = dp(2) })
        // While a repair is running, the same link cancels it instead of starting another.
        uploadValue = label(""); downloadValue = label(""); repair = link("不能上网？点击修复") { if (repairing) cancelRepair() else repairInternet() }.also { it.textSize = 13f; ProMobileUi.decorate(it, "settings", ProMobileUi.green, 17); it.compoundDrawablePadding = dp(4); it.setPadding(dp(10), dp(8), dp(10), dp(8)) }; entry.addView(repair, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.topMargin = dp(6) })
        // The polite live region makes accessibility services announce status text changes without
        // interrupting; text beyond three lines is not shown.
        status = label("", 12f).also { it.setPadding(dp(8), dp(4), dp(8), dp(4)); it.maxLines = 3; it.gravity = Gravity.CENTER; it.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        entry.addView(status, sectionParams(2))
        val actions = row()
        linesButton = button("线路选择") { openNodes() }
        settingsButton = button("连接设置") { openSettings() }
        ProMobileUi.decorate(linesButton, "server"); ProMobileUi.decorate(settingsButton, "settings")
        // Both buttons get the same alignment, padding, text size and line limit so they stay the
        // same height.
        listOf(linesButton, settingsButton).forEach { it.gravity = Gravity.START or Gravity.CENTER_VERTICAL; it.setPadding(dp(10), dp(5), dp(8), dp(5)); it.textSize = 13f; it.maxLines = 3 }
        // Both buttons have zero width and weight 1, so they split the row evenly, with an 8dp gap
        // before the second.
        actions.addView(linesButton, LinearLayout.LayoutParams(0, dp(54), 1f).also { it.marginEnd = dp(8) })
        actions.addView(settingsButton, LinearLayout.LayoutParams(0, dp(54), 1f))
        entry.addView(actions, sectionParams(6))
        val card = column().apply { background = ProMobileUi.card(ctx); setPadding(dp(12), dp(6), dp(12), dp(6)) }
        val titleRow = row().apply {
            addView(label("计费（当前会话）", 13f, true).also { ProMobileUi.decorate(it, "wallet") }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            feeMode = label("未开通", 11f).also { it.setTextColor(ProMobileUi.green) }
            addView(feeMode)
        }
        card.addView(titleRow)
        val values = row().apply { setPadding(0, dp(6), 0, dp(6)) }
        // Each value cell takes weight 1, so the three cells share the card's width in equal
        // thirds.
        usedValue = value(values, "已用 / 剩余")
        timeValue = value(values, "时间费用")
        flowValue = value(values, "流量").also { it.textSize = 13f }
        card.addView(values)
        entitlement = label("暂无有效权益", 11f)
        cost = label("")
        card.addView(entitlement)
        // Stopping billing calls stop(), a separate action from the disconnect behind the circle.
        stopButton = row().apply {
            gravity = Gravity.CENTER; background = ProMobileUi.card(ctx, Color.WHITE, 10, ProMobileUi.green)
            setPadding(dp(12), dp(9), dp(12), dp(9)); setOnClickListener { stop() }; contentDescription = "停止计费"
            addView(ImageView(ctx).apply { setImageDrawable(ProMobileUi.icon(ctx, "stop-billing", ProMobileUi.green, 18)) }, LinearLayout.LayoutParams(dp(18), dp(18)))
            addView(label("停止计费", 14f).also { it.setTextColor(ProMobileUi.green) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.marginStart = dp(4) })
        }
        card.addView(stopButton, sectionParams(6))
        card.addView(label("断开连接不会停止计费", 9f).also { it.setTextColor(ProMobileUi.muted) }, sectionParams(4))
        entry.addView(card, sectionParams(6))
        info = label("").apply { visibility = View.GONE }
        // These are the top-level blocks of the page, not every child view.
        homeSpacing.addAll(listOf(circle, repair, actions, card))
        // render runs last, after every lateinit view has been assigned.
        render(); return entry
    }

}
