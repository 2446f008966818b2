/*
 * Keeps the state and view-building helpers for a service screen. A session token, the chosen node
 * and the protocol are read from private SharedPreferences when the object is built, and the last
 * server JSON is cached in data. Entitlement state, node eligibility, a server-corrected clock and
 * price text are all derived from that JSON. Login, connect, disconnect and page changes are
 * handed to the caller's Host. Views are built in code with sizes scaled from dp.
 */
package io.nekohasekai.sagernet.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.SystemClock
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import io.nekohasekai.sagernet.database.ProxyEntity
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

/**
 * 1024 * 1024 = 1,048,576 bytes. The cap decides which report files are listed, and so which can
 * be loaded.
 */
private const val REPORT_LIMIT = 1024 * 1024
/**
 * 90,000 ms, so the whole repair gets 90 seconds. When it runs out, withTimeout throws
 * TimeoutCancellationException, which is caught below the repair block.
 */
private const val REPAIR_TIMEOUT_MILLIS = 90_000L

class FunmegoNewService(
  internal val ctx: Context,
  internal val host: Host,
) {
  /**
   * Callbacks that the screen owner supplies; the suspend members must be called from a coroutine,
   * for example one started in scope.
   */
  interface Host {
    suspend fun legacyLogin(email: String, password: String): String
    suspend fun connect(response: JSONObject, token: String, node: String, protocol: String)
    fun disconnect()
    fun diagnosticsChanged()
    fun showPage(page: String)
    fun account(email: String, balance: String)
    fun signedOut(message: String)
    fun connected(): Boolean
    fun connecting(): Boolean
  }

  /**
   * The cast throws ClassCastException unless ctx is also a LifecycleOwner; coroutines started
   * here are cancelled when that lifecycle is destroyed.
   */
  internal val scope = (ctx as LifecycleOwner).lifecycleScope
  internal val prefs = ctx.getSharedPreferences("funmego-new-service", Context.MODE_PRIVATE)
  @Volatile
  internal var token = NewServiceSession.token(ctx, prefs.getString("token", "") ?: "")
  internal var node = prefs.getString("node", "") ?: ""
  /**
   * The "reality" default applies only when the key is absent; protocolName() shows any other
   * stored value as Hysteria2.
   */
  internal var protocol = prefs.getString("protocol", "reality") ?: ""
  private var lastNode = prefs.getString("connected_name", "") ?: ""
  internal var stopRequested = false
  internal var working = false
  internal var operationGeneration = 0L
  internal var repairing = false
  internal var repairConnecting = false
  private var selectionIntent = 0L
  internal var legacyBalance = "暂未同步"
  private var balanceStale = false
  internal var message = ""
  private var data: JSONObject? = null
  internal var lastRefresh = 0L
  private val refreshLock = Mutex()
  /**
   * serverClock (seconds) and receivedElapsed (monotonic ms) are a pair that now() extrapolates
   * from, so they should be updated together.
   */
  private var serverClock = System.currentTimeMillis() / 1000
  private var receivedElapsed = SystemClock.elapsedRealtime()
  private var uploading = false
  private var purchaseProgress = ""
  private var op: Job? = null
  private var poll: Job? = null
  private var purchase: AlertDialog? = null

  private val homeSpacing = mutableListOf<View>()
    /**
     * Reading any of these before createPanel has run throws UninitializedPropertyAccessException,
     * because only createPanel assigns them.
     */
    private lateinit var entitlement: TextView; private lateinit var usedValue: TextView; private lateinit var timeValue: TextView; private lateinit var uploadValue: TextView; private lateinit var downloadValue: TextView; private lateinit var cost: TextView; private lateinit var feeMode: TextView; private lateinit var status: TextView; private lateinit var circle: FrameLayout; private lateinit var circleIcon: ImageView; private lateinit var circleLabel: TextView; private lateinit var circleHint: TextView; private lateinit var repair: TextView; private lateinit var linesButton: Button; private lateinit var settingsButton: Button; private lateinit var stopButton: LinearLayout; private lateinit var flowValue: TextView; private lateinit var homePanel: LinearLayout
    private lateinit var info: TextView
  private var nodeGrid: LinearLayout? = null
  private var nodeTestButton: Button? = null
  private var nodeScroll: ScrollView? = null
  internal var progressStage = ""
  internal var connectionStage = false
  private var progressSince = 0L
  internal var progressTicker: Job? = null
  private var lastSpeedLog = 0L
  private var speedAt = 0L
  /**
   * LinkedHashMap keeps node results in the order they were inserted.
   */
  private val nodeResults = LinkedHashMap<String, Long>()
  private var nodeQueue = emptyList<String>()
  private var nodeTesting = ""
  private var testingNodes = false
  private var nodeTestEpoch = 0L
  private var nodeTestJob: Job? = null
  private var nodesDialog: AlertDialog? = null
  internal var settings: AlertDialog? = null
  internal var updatePurchase: (() -> Unit)? = null
  private val reportLock = Mutex()
  private var reportText = ""
  private var reportFile: File? = null
  private var pendingReport: JSONObject? = null
  private var autoEntitlement = ""
  private var autoSession = ""
  private var autoStarted = 0L
  private var pendingReportSession = ""
  private var forceNewReport = false
  private var selectedMode = "flex"
  /**
   * The number of hours that estimate() prices.
   */
  private var hours = 24
  /**
   * Resolved from the package manager on first access only, and falls back to "unknown" when
   * versionName is null.
   */
  internal val clientVersion by lazy { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "unknown" }

  /**
   * A blank or empty token counts as signed out.
   */
  val loggedIn get() = token.isNotBlank()
  private val ent
    get() = data?.optJSONObject("entitlement")
  private val active
    get() = ent?.optString("state") == "active"
  /**
   * A missing entitlement yields null, which is not in the list, so live is false.
   */
  internal val live
    get() = ent?.optString("state") in listOf("pending", "active", "stopping")

  internal fun cancelAuto() {
    autoEntitlement = ""
    autoSession = ""
  }

  /**
   * A node is allowed when fee_type is "included", which is also the default when the key is
   * missing. Otherwise both the account-wide traffic_billing feature and the node's own
   * traffic_billing_enabled flag must be true.
   */
  private fun trafficAllowed(n: JSONObject): Boolean {
    return (n.optString("fee_type", "included") == "included") ||
      ((data?.optJSONObject("features")?.optBoolean("traffic_billing") == true) &&
        n.optBoolean("traffic_billing_enabled"))
  }

  internal fun eligible(n: JSONObject): Boolean {
    return n.optString("status") == "ready" && n.optBoolean("authorized") && trafficAllowed(n)
  }

  /**
   * Uses the monotonic clock, so changes to the device wall clock have no effect. For example,
   * with serverClock 1000 and 30,500 ms elapsed, the result is 1000 + 30 = 1030, and the remainder
   * is truncated.
   */
  private fun now(): Long {
    return serverClock + (SystemClock.elapsedRealtime() - receivedElapsed) / 1000
  }

  internal fun nodes(): List<JSONObject> {
    // Returns empty when no response is cached; entries that are not JSON objects are dropped by
    // mapNotNull.
    val array = data?.optJSONArray("nodes") ?: return emptyList()
    return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
  }

  private fun selectedName(): String {
    // The fallback is used only when no node id matches; a matching node without a name gives an
    // empty string.
    return nodes().firstOrNull { it.optString("id") == node }?.optString("name") ?: "未选择"
  }

  private fun protocolName(): String {
    return if (protocol == "reality") "Reality" else "Hysteria2"
  }

  /**
   * Truncates toward zero; for example, 3 at density 2.75 gives 8.25, which becomes 8 px.
   */
  private fun dp(value: Int) = (value * ctx.resources.displayMetrics.density).toInt()

  /**
   * Every drawable gets a 1 dp border, even with the default stroke colour.
   */
  private fun bg(color: Int = Color.WHITE, stroke: Int = 0xFFDFE8E2.toInt(), radius: Int = 12): GradientDrawable {
    return GradientDrawable().apply {
      setColor(color)
      cornerRadius = dp(radius).toFloat()
      setStroke(dp(1), stroke)
    }
  }

  private fun column() = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
  private fun row() = LinearLayout(ctx).apply { gravity = Gravity.CENTER_VERTICAL }

  private fun label(text: String, sp: Float = 12f, bold: Boolean = false) = TextView(ctx).apply {
    this.text = text
    textSize = sp
    setTextColor(0xFF20392D.toInt())
    if (bold) setTypeface(typeface, Typeface.BOLD)
  }

  private fun button(text: String, click: () -> Unit) = Button(ctx).apply {
    this.text = text
    isAllCaps = false
    textSize = 12f
    // Both the TextView and View minimum heights are zeroed so the button can be shorter than the
    // theme default.
    minHeight = 0
    minimumHeight = 0
    // Clearing the tint lets the custom rounded background show without the theme's colour tint.
    backgroundTintList = null
    background = bg(radius = 8)
    setTextColor(0xFF206044.toInt())
    setOnClickListener { click() }
  }

  private fun link(text: String, click: () -> Unit) = label(text, 10f).apply {
    setTextColor(0xFF07844A.toInt())
    setPadding(dp(5), dp(5), dp(5), dp(5))
    setOnClickListener { click() }
  }

  // Amounts are in millionths of a dollar; up to two trailing zeros are trimmed.
  private fun money(x: Long) = "\$%.4f".format(Locale.US, x / 1_000_000.0).replace(Regex("0{1,2}$"), "")
  /**
   * The rate comes from price.fx.cny_per_usd; for example, 2,000,000 at 7.2 gives "约 ¥14.40". A
   * missing or non-positive rate returns the fallback notice.
   */
  private fun cny(x: Long): String {
    val cny = data?.optJSONObject("price")?.optJSONObject("fx")?.optDouble("cny_per_usd", 0.0) ?: 0.0
    return if (cny > 0) "约 ¥%.2f".format(Locale.US, x / 1_000_000.0 * cny) else "人民币参考价暂不可用"
  }

  // Prices are usable only when the last anchor covers 750 hours.
  private fun priceReady(): Boolean {
    // All three conditions are needed: a positive flex price, at least one anchor, and a last
    // anchor whose first element is 750.
    val price = data?.optJSONObject("price") ?: return false
    val anchors = price.optJSONArray("anchors") ?: return false
    return price.optLong("flex") > 0 && anchors.length() > 0 &&
      anchors.getJSONArray(anchors.length() - 1).optInt(0) == 750
  }

  /**
   * Call only after priceReady() is true, because getJSONObject, getJSONArray and getLong throw
   * JSONException when keys are missing; only a null data returns 0. Each anchor's first two
   * numbers become a pair, and the list is passed with hours to NewServiceRules.preview.
   */
  private fun estimate(): Long {
    val price = data?.getJSONObject("price") ?: return 0
    val anchors = price.getJSONArray("anchors")
    return NewServiceRules.preview(
      (0 until anchors.length()).map { anchors.getJSONArray(it).let { x -> x.getLong(0) to x.getLong(1) } },
      hours
    )
  }


/*
 * Builds the home screen's control panel in code: a large circular connect toggle, a repair link,
 * a status line, two action buttons and a billing card with usage cells and a stop-billing button.
 * createPanel creates every view, stores each one in a lateinit field so later updates can write
 * into it, and wires taps to Host and to the class's own connect, repair and billing actions. The
 * state fields in the class decide what a tap on the circle does. createPanel must run before
 * anything reads the lateinit views, and it ends by calling render once they are all set.
 */
    fun createPanel(): LinearLayout {
        // Adds a captioned value cell to the given row and returns the value view.
        fun value(parent: LinearLayout, text: String): TextView { val l = column(); l.addView(label(text, 10f).also { it.setTextColor(ProMobileUi.muted) }); val v = label("—", 15f, true).also { it.setTextColor(ProMobileUi.green) }; l.addView(v, sectionParams(3)); parent.addView(l, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); return v }
        val page = column().apply { setPadding(dp(2), dp(2), dp(2), dp(2)); gravity = Gravity.CENTER_HORIZONTAL }
        homePanel = page
        homeSpacing.clear()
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
                if (host.connected()) disconnect() else if (active) operate(FunmegoNewServiceCreatePanelConnect(this@FunmegoNewService)) else if (!live) openPurchase()
            }
        }
        val circleContent = column().apply { gravity = Gravity.CENTER }
        circleIcon = ImageView(ctx).apply { setImageDrawable(ProMobileUi.icon(ctx, "power", ProMobileUi.green, 40)) }
        circleContent.addView(circleIcon, LinearLayout.LayoutParams(dp(40), dp(40)).also { it.bottomMargin = dp(5) })
        circleLabel = label("点击开通", 20f, true).also { it.gravity = Gravity.CENTER }
        circleHint = label("点击断开", 11f).also { it.gravity = Gravity.CENTER }
        circleContent.addView(circleLabel); circleContent.addView(circleHint, sectionParams(4))
        circle.addView(circleContent, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        page.addView(circle, LinearLayout.LayoutParams(dp(206), dp(206)).also { it.topMargin = dp(2); it.bottomMargin = dp(2) })
        // While a repair is running, the same link cancels it instead of starting another.
        uploadValue = label(""); downloadValue = label(""); repair = link("不能上网？点击修复") { if (repairing) cancelRepair() else repairInternet() }.also { it.textSize = 13f; ProMobileUi.decorate(it, "settings", ProMobileUi.green, 17); it.compoundDrawablePadding = dp(4); it.setPadding(dp(10), dp(8), dp(10), dp(8)) }; page.addView(repair, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.topMargin = dp(6) })
        // The polite live region makes accessibility services announce status text changes without
        // interrupting; text beyond three lines is not shown.
        status = label("", 12f).also { it.setPadding(dp(8), dp(4), dp(8), dp(4)); it.maxLines = 3; it.gravity = Gravity.CENTER; it.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        page.addView(status, sectionParams(2))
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
        page.addView(actions, sectionParams(6))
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
        page.addView(card, sectionParams(6))
        info = label("").apply { visibility = View.GONE }
        // These are the top-level blocks of the page, not every child view.
        homeSpacing.addAll(listOf(circle, repair, actions, card))
        // render runs last, after every lateinit view has been assigned.
        render(); return page
    }

/*
 * Runs the service home screen. It keeps the session token, cached account data and progress
 * state, fits the home panel's circle and gaps to the available height, shows transfer rates and
 * calls the service API. fitHome and updateSpeed return early until their views exist. api and
 * probeNode move network work off the caller, either to IO or to the request budget. Each call
 * reads token once, so every step of that call uses the same session value.
 */

    fun fitHome(availablePx: Int) {
        // Needs a measured panel and a positive height. Before layout, sizes of zero would give
        // meaningless gaps.
        if (!loggedIn || !::homePanel.isInitialized || homePanel.height <= 0 || homePanel.width <= 0 || availablePx <= 0) return
        val circleParams = circle.layoutParams as LinearLayout.LayoutParams
        val spaces = homeSpacing.filter { it.visibility != View.GONE }
        val spacingPx = spaces.sumOf { view -> val p = view.layoutParams as LinearLayout.LayoutParams; p.topMargin + if (view === circle) p.bottomMargin else 0 }
        // Height of everything except the circle and the adjustable margins. The circle's bottom
        // margin counts only when the circle is visible in homeSpacing.
        val fixedContentPx = homePanel.height - circleParams.height - spacingPx
        val space = MobileUiPolicy.homeSpace(
            availablePx,
            fixedContentPx,
            homePanel.width,
            ctx.resources.displayMetrics.density,
            spaces.size + 1,
        )
        spaces.forEach { view ->
            val p = view.layoutParams as LinearLayout.LayoutParams
            // Rounding leftover goes to the last visible view, so the margins add up to the
            // available height exactly.
            val top = space.gap + if (view === spaces.last()) space.remainder else 0
            val bottom = if (view === circle) space.gap else p.bottomMargin
            // Layout params are reassigned only on a real change, so an unchanged fit does not
            // request another layout.
            if (p.topMargin != top || p.bottomMargin != bottom || (view === circle && p.height != space.circle)) {
                p.topMargin = top
                p.bottomMargin = bottom
                if (view === circle) {
                    p.width = space.circle
                    p.height = space.circle
                }
                view.layoutParams = p
            }
        }
        // A circle under 200dp switches to the compact 36dp icon and 20sp label. Otherwise they
        // are 44dp and 22sp.
        val compact = space.circle < dp(200)
        val iconSize = dp(if (compact) 36 else 44)
        val iconParams = circleIcon.layoutParams as LinearLayout.LayoutParams
        if (iconParams.width != iconSize) {
            iconParams.width = iconSize
            iconParams.height = iconSize
            circleIcon.layoutParams = iconParams
        }
        val textSize = if (compact) 20f else 22f
        if (circleLabel.textSize != textSize * ctx.resources.displayMetrics.scaledDensity) circleLabel.setTextSize(textSize)
    }

    fun updateSpeed(tx: Long, rx: Long) {
        if (!::uploadValue.isInitialized) return
        speedAt = SystemClock.elapsedRealtime()
        uploadValue.text = formatRate(tx)
        downloadValue.text = formatRate(rx)
        // Logs a sample at most every 30 seconds, and always logs the first one. For example,
        // samples at 10000, 25000 and 40000 ms log at 10000 and 40000.
        if (speedAt - lastSpeedLog >= 30_000L || lastSpeedLog == 0L) {
            lastSpeedLog = speedAt
            NewServiceLog.event(ctx, "speed.sample", mapOf("tx_bps" to tx, "rx_bps" to rx, "source" to "core_total"))
        }
    }

    private fun formatRate(bytes: Long): String = MobileUiPolicy.rate(bytes)
    /**
     * Shows the formatted balance, with a suffix while balanceStale is set. Shows a placeholder
     * when data is null or has no balance.
     */
    fun currentBalance(): String = data?.takeIf { it.has("balance") }?.let { money(it.optLong("balance")) + if (balanceStale) " · 待刷新" else "" } ?: "待同步"

    fun toolsAccessToken(force: Boolean): String {
        // Signals cancellation to the caller once logged out, instead of returning a token.
        if (!loggedIn) throw CancellationException("账号已退出")
        val sessionToken = token
        // force renews the session. Otherwise ensure is called, and then the token is read for the
        // same session value.
        if (force) NewServiceSession.renew(ctx, sessionToken, false) else NewServiceSession.ensure(ctx, sessionToken, false)
        return NewServiceSession.token(ctx, sessionToken)
    }

    fun busy(): Boolean = working || host.connecting()
    /**
     * Reconnects only while connected and while no other operation is working.
     */
    fun reconnectForRules() { if (host.connected() && !working) operate { connectCurrent() } }
    suspend fun probeNode(id: String, proto: String): Long {
        // Fetches connection settings for this node and protocol, then passes the built profile to
        // the ProxyEntity overload on IO.
        val conn = api("connection", JSONObject().put("node_id", id).put("protocol", proto))
        val probe = ProxyEntity().apply { putBean(NewServiceCore.bean(conn)) }
        return withContext(Dispatchers.IO) { probeNode(probe) }
    }

    /**
     * Default timeout is 12 seconds.
     */
    internal suspend fun <T> interactionIo(timeoutMs: Long = 12_000L, block: () -> T): T =
        NewServiceRequestBudget.execute(scope, timeoutMs, block)

    internal suspend fun api(path: String, body: JSONObject? = null): JSONObject {
        val session = token
        // Interactive node/SNI calls run under the request budget; the rest go straight to IO.
        if (path in setOf("connection", "sni/options", "sni/select")) return interactionIo { NewServiceNet.request(ctx, session, path, body) }
        return withContext(Dispatchers.IO) { NewServiceNet.request(ctx, session, path, body) }
    }

    /**
     * Records the stage and its start time, logs it in the background without waiting, then
     * re-renders.
     */
    internal fun stage(value: String) { progressStage = value; progressSince = SystemClock.elapsedRealtime(); message = value; scope.launch(Dispatchers.IO) { NewServiceLog.event(ctx, "ui.progress", mapOf("phase" to value)) }; render() }

/*
 * Keeps a signed-in account's state from the service and passes it to a Host that owns the UI and
 * the connection. refresh() is the main path: under a non-blocking mutex it fetches state, records
 * the server clock, picks a node, replays a stored pending order, settles any stop request, saves
 * the node and then updates the host. A token snapshot taken at the start guards each write, so a
 * session change during a call discards its result.
 */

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

/*
 * Holds the sign-in, polling and auto-connect state for a service screen, and hands display,
 * connection and legacy login work to a Host. start() shows the stored email and calls resume().
 * resume() starts a lifecycle-scoped loop that ticks every second, calls refresh() when its
 * interval is due, and then renders. pause() and destroy() stop that loop. logout() and a 401
 * passed to error() both clear the token, data and saved session before signing out. The mutable
 * fields are shared between the poll loop, operations and these handlers.
 */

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
     * The email is saved only after the login reply gives a token; legacyLogin only fetches the
     * legacy balance.
     */
    fun login(incomingEmail: String, password: String) = operate(FunmegoNewServiceLoginFlow(incomingEmail, this, password))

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

/*
 * Drives the connection screen's state. operate runs one suspend action at a time on the
 * screen's lifecycle scope through runOperation, with a ticker that redraws every second while it
 * runs. render reads the flags, the entitlement JSON and the node list, then rewrites every view from scratch.
 * disconnect cancels the running action and tells the host to drop the link. Fields such as
 * working, connectionStage, progressStage and message are written by operations and read by
 * render, so each change here is followed by a render call.
 */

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
        op = scope.launch { runOperation(block, generation) }
    }

    private fun showMessage(value: String) {
        message = value
        render()
    }

    internal fun render() {
        // The views are lateinit, so any render call made before they are bound is a no-op.
        if (!::circle.isInitialized) return
        val connected = host.connected()
        val ent = ent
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
            active -> "点击连接"
            live -> "同步中"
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
        // The circle accepts taps when fully idle, or during a connection stage so it can be
        // cancelled. It never accepts taps during a repair or an entitlement transition.
        circle.isEnabled = !altered &&
            ((!working && !host.connecting()) || (working && connectionStage && !repairing))
        circle.background = ProMobileUi.circle(ctx, connected)
        info.text = if (connected) "$lastNode · ${protocolName()}" else "未连接"
        repair.isVisible = active || repairing
        repair.text = if (repairing) "取消修复" else "不能上网？点击修复"
        // While repairing, the button stays enabled so the repair can always be cancelled.
        repair.isEnabled = repairing || (!working && active)
        val state = when (ent?.optString("state")) {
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
        val selectedNode = nodes().firstOrNull { it.optString("id") == node }
        val tb = data?.optJSONObject("traffic_billing")
        // A billed node with traffic allowed and server totals shows actual use. For example,
        // 2147483648 used bytes gives 2.00GiB. The later branches cover a missing node, free
        // traffic, billing not open, a known per-GiB rate and an unknown rate.
        val flow = when {
            selectedNode != null && selectedNode.optString("fee_type", "included") != "included" &&
                trafficAllowed(selectedNode) && tb != null &&
                tb.has("used_bytes") && tb.has("charged_micro_usd") ->
                "流量 %.2fGiB %s".format(
                    Locale.US,
                    tb.optLong("used_bytes") / 1_073_741_824.0,
                    money(tb.optLong("charged_micro_usd")),
                )
            selectedNode == null -> "流量待同步"
            selectedNode.optString("fee_type", "included") == "included" -> "流量免费"
            !trafficAllowed(selectedNode) -> "流量计费未开放"
            selectedNode.has("traffic_rate_micro_usd_per_gib") -> "流量 " +
                "${money(selectedNode.optLong("traffic_rate_micro_usd_per_gib"))}/GiB"
            else -> "流量价格待同步"
        }
        usedValue.text = if (!live) "—" else remainText
        timeValue.text = if (live) money(ent?.optLong("charged") ?: 0) else "—"
        // Both prefix forms are stripped so the value field holds only the amount or the state.
        flowValue.text = flow.removePrefix("流量 ").removePrefix("流量")
        feeMode.text = when {
            live && metered -> "自由计时"
            live && ent?.optInt("hours") == 750 -> "包月"
            live -> "包时间"
            else -> "未开通"
        }
        entitlement.text = when {
            live && state != "使用中" -> state
            !live -> "点击圆形按钮选择使用方式"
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
        stopButton.isVisible = live && ent?.optString("mode") == "flex"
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
                operate { stopEntitlement() }
            }.show()
    }

    /**
     * Builds a card-style dialog that has a title row with a close link above the body, shows it,
     * and returns the dialog that is already showing.
     */
    private fun dialog(title: String, body: LinearLayout, scrollBody: Boolean = false): AlertDialog {
        val root = column().apply {
            background = bg(Color.WHITE)
            setPadding(dp(16), dp(16), dp(16), dp(20))
        }
        val head = row().apply {
            // Zero width with weight 1 makes the title take all remaining space, which pushes the
            // close link to the end of the row.
            addView(label(title, 17f, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        // The dialog is created before the close link is added so the link's click handler can
        // capture dlg.
        val dlg = AlertDialog.Builder(ctx).setView(root).create()
        head.addView(link("关闭") { dlg.dismiss() })
        root.addView(head, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(14) })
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
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        } else root.addView(body)
        dlg.setOnShowListener {
            // The window background is made transparent so only the root's own white bg drawable
            // shows behind the content.
            dlg.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dlg.window?.setLayout(
                minOf(ctx.resources.displayMetrics.widthPixels - dp(28), dp(500)), ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        dlg.show()
        return dlg
    }

    /** Opens the node picker with its speed test button. */
    private fun openNodes() {
        NewServiceLog.event(ctx, "modal.nodes.open")
        val body = column()

        body.addView(row().apply {
            gravity = Gravity.END
            val test = button("测速(访问真实Google)") { testNodes() }.apply {
                backgroundTintList = null
                background = bg(ProMobileUi.green, ProMobileUi.green, 6)
                setTextColor(Color.WHITE)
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

/*
 * Lets the user choose a service node and measures latency for every eligible node, one node at a
 * time. The choice passes through MobileUiPolicy, which decides whether to ignore it, keep it,
 * connect or only store it. Latency tests run in one coroutine launched on the lifecycle scope.
 * Each test round records the token and protocol it started with and stops once either one
 * changes.
 */

    private fun chooseNode(id: String) {
        // Choices made during an operation are dropped, so node stays unchanged while the
        // operation runs.
        if (working) return
        val selection = MobileUiPolicy.manualSelection(
            current = node,
            requested = id,
            eligible = nodes().any { it.optString("id") == id && eligible(it) },
            active = active
        )
        if (selection == MobileUiPolicy.Selection.UNAVAILABLE) return
        selectionIntent++
        cancelNodeTests()
        cancelAuto()
        nodesDialog?.dismiss()
        // KEEP still cancels tests and the auto flow and closes the dialog, but node is not
        // changed and nothing is saved.
        if (selection == MobileUiPolicy.Selection.KEEP) return
        node = id
        persistSelection()
        render()
        NewServiceLog.event(ctx, "node.select", mapOf("node_id" to id))
        if (selection == MobileUiPolicy.Selection.CONNECT) {
            operate {
                connectCurrent()
                message = "已连接所选线路"
            }
        } else {
            showMessage("已选择线路，请先开通有效权益")
        }
    }

    // 依次测试全部可用线路的延迟；会话或协议变化时提前结束。
    private fun testNodes() {
        // Only one test round runs at a time, and only while the service is active and idle.
        if (testingNodes || !active || working) return
        val eligibleNodes = nodes().filter(::eligible)
        if (eligibleNodes.isEmpty()) return
        val startToken = token
        val startProtocol = protocol
        nodeTestEpoch++
        val myEpoch = nodeTestEpoch                        // 捕获，finally 仅旧轮不清“新轮”状态
        testingNodes = true
        nodeResults.clear()
        // The queue is fixed here, so nodes added after the round starts are not tested.
        nodeQueue = eligibleNodes.map { it.getString("id") }; renderNodes()
        nodeTestJob = scope.launch {
            try {
                for (nodeId in nodeQueue) {
                    ensureActive()
                    // Checked before each probe and again after it, so a result is never stored
                    // against a different session or protocol.
                    if (token != startToken || protocol != startProtocol) return@launch
                    nodeTesting = nodeId
                    renderNodes()
                    val ms = try {
                        probeNode(nodeId, startProtocol)
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (_: Exception) {
                        -1L
                    }
                    ensureActive()
                    if (token != startToken || protocol != startProtocol) return@launch
                    nodeResults[nodeId] = ms
                    renderNodes()
                    NewServiceLog.event(ctx, "node.test", mapOf(
                        "node_id" to nodeId,
                        "duration_ms" to ms,
                        "result" to if (ms >= 0) "ok" else "failed"
                    ))
                }
                NewServiceLog.event(ctx, "node.test.finished", mapOf("count" to nodeResults.size))
            } finally {
                // For example, if round 1 finishes after round 2 has raised nodeTestEpoch to 2,
                // round 1 skips this reset.
                if (myEpoch == nodeTestEpoch) { testingNodes = false; nodeTesting = ""; renderNodes() }
            }
        }
    }

/*
 * Builds the node picker grid and the connection settings dialog from JSON node records and from
 * selection and test state kept on the instance. renderNodes rebuilds the whole grid from nodes(),
 * nodeResults and the test queue on every call, so a change to test progress, working or node only
 * shows after it runs again. openSettings offers the two protocols. Picking a new one bumps
 * selectionIntent, clears results, stops tests, saves the choice and reconnects through operate if
 * a session was up. For Reality it then loads domain options in a coroutine and fills the dialog
 * only if nothing changed meanwhile.
 */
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
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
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
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).also { it.marginStart = dp(4) })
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
        nodeScroll.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, minOf(dp(rows * 84 + 18), (ctx.resources.displayMetrics.heightPixels * 0.53).toInt()))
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
    private fun sectionParams(top: Int) = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.topMargin = dp(top) }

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
                    operate(FunmegoNewServiceOpenSettingsReconnect(reconnect, this@FunmegoNewService))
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
                    spinner.adapter = FunmegoNewServiceOpenSettingsAdapter(labels, ctx)
                    spinner.minimumHeight = dp(44)
                    // Preselects the option matching the configured sni, or the first one if none
                    // matches, without animation.
                    spinner.setSelection((0 until options.length()).firstOrNull { options.getJSONObject(it).getString("sni") == configured } ?: 0, false)
                    // The listener also fires for the initial selection; matching the configured
                    // sni or a stale node returns there, so only real changes are saved.
                    spinner.onItemSelectedListener = SniItemSelectedListener(options, configured, this@FunmegoNewService, configNode)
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

/*
 * Builds and shows the purchase dialog, where the user picks a billing mode and, for reserved
 * mode, an hour count between 12 and 750. The text field, the slider and the preset buttons all
 * write the shared `hours` field and then call `updatePurchase`. That call runs the local
 * `update()`, which redraws every control from `selectedMode`, `hours`, `data`, `working`,
 * `message`, `purchaseProgress` and the `pending_order` preference. `updatePurchase` is set before
 * the dialog is shown and cleared when it is dismissed, so outside callers can redraw the dialog
 * only while it is open.
 */

    private fun openPurchase() {
        // Shrinks the subtitle to 82% size; the span starts at `title.length + 1` to skip the
        // title and the newline, so for "ab" and "cd" it covers only "cd".
        fun modeText(title: String, subtitle: String) = SpannableString("$title\n$subtitle").also { it.setSpan(RelativeSizeSpan(0.82f), title.length + 1, it.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }

        NewServiceLog.event(ctx, "modal.purchase.open")
        // Mode and hours are reset on every open, so earlier choices do not carry over.
        selectedMode = "flex"
        hours = 24
        val body = column()
        
        val row = row()
        // This subtitle is rewritten in `update()` from the price payload's `flex_billing` value.
        val flexButton = button("") { selectedMode = "flex"; updatePurchase?.invoke() }.apply { text = modeText("自由计时", "按小时预付"); textSize = 14f; minimumHeight = dp(56); setPadding(dp(10), dp(9), dp(10), dp(9)) }
        val reservedButton = button("") { selectedMode = "reserved"; updatePurchase?.invoke() }.apply { text = modeText("包时间", "12小时起"); textSize = 14f; minimumHeight = dp(56); setPadding(dp(10), dp(9), dp(10), dp(9)) }
        row.addView(flexButton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(8) })
        row.addView(reservedButton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        body.addView(row)
        
        val modeProgress = ProgressBar(ctx)
        body.addView(modeProgress, LinearLayout.LayoutParams(dp(24), dp(24)).apply { gravity = Gravity.CENTER; topMargin = dp(8) })
        
        // Duration Editor (Reserved section)
        val reservedPanel = column().apply { visibility = View.GONE }
        val timeRow = row()
        timeRow.addView(label("使用时长", 13f, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        
        val hoursInput = EditText(ctx).apply { 
            inputType = InputType.TYPE_CLASS_NUMBER
            isSingleLine = true
            setText("24")
            hint = "12—750"
            textSize = 15f
            gravity = Gravity.CENTER
            background = ProMobileUi.card(ctx, Color.WHITE, 8)
            setPadding(dp(6), dp(4), dp(6), dp(4))
        }
        timeRow.addView(hoursInput, LinearLayout.LayoutParams(dp(82), dp(42)))
        timeRow.addView(label("小时", 12f).apply { setTextColor(ProMobileUi.muted) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(7) })
        reservedPanel.addView(timeRow)
        
        val slider = SeekBar(ctx).apply {
            // Progress runs from 0 to 738 and maps to 12 to 750 hours through `hours = 12 +
            // progress`; the start value of 12 matches the default of 24 hours.
            max = 750 - 12
            progress = 12
            progressTintList = ColorStateList.valueOf(ProMobileUi.green)
            thumbTintList = ColorStateList.valueOf(ProMobileUi.green)
        }
        reservedPanel.addView(slider, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(34)).apply { topMargin = dp(4) })
        
        val timeButtons = mutableListOf<Pair<Int, Button>>()
        for (items in listOf(12, 24, 72, 168, 336, 750).chunked(3)) {
            val r = row()
            items.forEachIndexed { i, value ->
                val labelText = if (value == 750) "包月" else if (value < 72) "${value}小时" else "${value / 24}天"
                val b = button(labelText) {
                    if (working) return@button
                    hours = value
                    hoursInput.setText(value.toString())
                    // The slider is moved in code, so its listener gets `fromUser == false` and
                    // does not write `hours` a second time.
                    slider.progress = value - 12
                    updatePurchase?.invoke()
                }.apply {
                    textSize = 12f
                    setPadding(dp(4), dp(6), dp(4), dp(6))
                    minimumHeight = dp(38)
                }
                timeButtons += value to b
                // `chunked(3)` gives two rows of three, so only the first two buttons in each row
                // get an end margin.
                r.addView(b, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { if (i < 2) marginEnd = dp(6) })
            }
            reservedPanel.addView(r, sectionParams(6))
        }
        body.addView(reservedPanel, sectionParams(12))
        
        // Price panel
        val pricePanel = column().apply { background = ProMobileUi.card(ctx, 0xFFF2F9F5.toInt(), 12, 0xFFDEEDE3.toInt()); setPadding(dp(14), dp(13), dp(14), dp(13)) }
        val priceLabel = label("自由计时单价", 12f).apply { setTextColor(ProMobileUi.muted) }
        val priceMajor = label("正在加载价格…", 23f, true).apply { setTextColor(ProMobileUi.green) }
        val priceMinor = label("", 12f).apply { setTextColor(ProMobileUi.muted) }
        pricePanel.addView(priceLabel); pricePanel.addView(priceMajor, sectionParams(5)); pricePanel.addView(priceMinor, sectionParams(3))
        body.addView(pricePanel, sectionParams(12))
        
        val infoNote = label("", 11f).apply { setTextColor(ProMobileUi.muted); setLineSpacing(dp(2).toFloat(), 1f) }
        body.addView(infoNote, sectionParams(8))
        
        slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only moves made by the user are handled; moves made in code would otherwise
                // reset the text field and redraw again.
                if (fromUser) {
                    hours = 12 + progress
                    hoursInput.setText(hours.toString())
                    updatePurchase?.invoke()
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        
        hoursInput.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // The typed value is committed when the field loses focus: "1000" becomes 750, "5"
                // becomes 12, and empty or non-numeric text becomes 12.
                hours = hoursInput.text.toString().toIntOrNull()?.coerceIn(12, 750) ?: 12
                hoursInput.setText(hours.toString())
                slider.progress = hours - 12
                updatePurchase?.invoke()
            }
        }
        
        // Action Button
        val action = button("开通权益") { 
            // Clearing focus runs the focus listener first, so a typed but uncommitted hour count
            // reaches `hours` before `directOpen()`.
            hoursInput.clearFocus()
            directOpen() 
        }.apply { setBackgroundTintList(null); background = bg(ProMobileUi.green, ProMobileUi.green, 10); setTextColor(Color.WHITE); textSize = 15f }
        body.addView(action, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)).apply { topMargin = dp(12) })
        
        val statusLabel = label("", 12f, true).apply { 
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            gravity = Gravity.CENTER
            visibility = View.GONE 
        }
        body.addView(statusLabel, sectionParams(8))
        
        body.addView(label("美元结算 · 人民币仅供参考", 10f).apply { gravity = Gravity.CENTER; setTextColor(ProMobileUi.muted) }, sectionParams(8))

        fun update() {
            val payload = data?.optJSONObject("price")
            flexButton.text = modeText("自由计时", if (payload?.optString("flex_billing") == "hourly_prepaid") "按小时预付" else "按需使用")
            styleChoice(flexButton, selectedMode == "flex"); styleChoice(reservedButton, selectedMode == "reserved")
            for ((value, b) in timeButtons) {
                styleChoice(b, hours == value)
                b.setTextColor(if (hours == value) ProMobileUi.green else ProMobileUi.muted)
                b.isEnabled = !working
            }
            
            val ready = priceReady()
            // The spinner shows both while prices are loading and while a purchase is in progress.
            modeProgress.visibility = if (!ready || working) View.VISIBLE else View.GONE
            action.isEnabled = ready && !working
            action.text = if (working) "正在开通…" else if (!ready) "正在加载价格…" else "开通权益"
            
            // Purchase progress text takes priority; if neither value is set, the label is hidden.
            val statusText = purchaseProgress.ifEmpty { message }
            statusLabel.text = statusText
            statusLabel.visibility = if (statusText.isBlank()) View.GONE else View.VISIBLE
            purchase?.setCancelable(purchaseProgress.isEmpty()); purchase?.setCanceledOnTouchOutside(purchaseProgress.isEmpty())
            
            // This comes after the text set above, so when a pending order is stored it overrides
            // the normal "开通权益" label.
            if (!working && ready && prefs.contains("pending_order")) action.text = "重试原申请"
            reservedPanel.visibility = if (selectedMode == "reserved") View.VISIBLE else View.GONE
            
            flexButton.isEnabled = !working; reservedButton.isEnabled = !working
            hoursInput.isEnabled = !working; slider.isEnabled = !working
            
            if (!ready) { priceMajor.text = "正在加载价格…"; priceMinor.text = "" }
            else {
                // The field is resynced only when it is not focused, so text the user is still
                // typing is not overwritten.
                if (!hoursInput.hasFocus() && hoursInput.text.toString() != hours.toString()) {
                    hoursInput.setText(hours.toString())
                    slider.progress = hours - 12
                }
                // Flex mode shows the per-hour `price.flex` value; reserved mode shows the total
                // from `estimate()` for the current hours.
                val value = if (selectedMode == "flex") data!!.getJSONObject("price").getLong("flex") else estimate()
                priceLabel.text = if (selectedMode == "flex") "自由计时单价" else if (hours == 750) "包月 · 750小时" else "包时间 · ${hours}小时"
                priceMajor.text = money(value) + if (selectedMode == "flex") " / 小时" else ""
                priceMinor.text = cny(value) + if (selectedMode == "flex") " / 小时" else ""
                
                infoNote.text = if (selectedMode == "flex") {
                    if (data!!.getJSONObject("price").optString("flex_billing") == "hourly_prepaid") "每小时预付，不足1小时按1小时；8小时自动回收" else "最长8小时，超时自动回收"
                } else "12小时起；包月按750小时计，时长越长均价越低"
            }
        }

        updatePurchase = { update() }
        // Focus goes to the container, so the hours field does not start focused when the dialog
        // opens.
        body.isFocusableInTouchMode = true; body.requestFocus()
        purchase = dialog("开通权益", body, true)
        // Clearing both references makes later `updatePurchase` calls from the running purchase
        // flow do nothing.
        purchase?.setOnDismissListener { updatePurchase = null; purchase = null }
        // Draws the initial state at once, then asks for fresh data.
        updatePurchase?.invoke(); refreshNow()
    }

/*
 * Runs a purchase flow and a repair connectivity test against the service's JSON API. directOpen
 * compares the chosen mode with a fresh quote. Before submitting, it saves the order under the
 * pending_order preference so that an unconfirmed attempt can be resent with the same request key.
 * It then records the returned entitlement, session token and start time for an automatic connect.
 * testRepairResponse URL-tests the profile of a repair response (runRepairTest) on the IO
 * dispatcher, bounded by a seven-second timeout.
 */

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
            val task = scope.launch(Dispatchers.IO) { runRepairTest(response, sni, continuation) }
            continuation.invokeOnCancellation { task.cancel() }
            // A task that ends without an answer counts as a failed test.
            task.invokeOnCompletion { if (continuation.isActive) continuation.resume(false) { } }
        }
    }

/*
 * Drives a network repair for the current service session and manages the locally stored
 * diagnostic reports for the signed-in account. repairInternet runs RepairInternetCoroutine inside
 * operate: it checks the current connection, then tests other nodes, protocols and SNIs and applies
 * the first that works, and repairInternetRestore rolls back a failed attempt. Each step updates
 * progressStage and message and calls render. The token captured at the start acts as a session
 * marker; every stage compares it with the current token and stops once it differs. Report state lives in five private
 * fields that are only changed under reportLock.
 */

    /**
     * Returns at once if the service is inactive or another operation is working. It cancels node
     * tests and auto scheduling before it sets repairing.
     */
    private fun repairInternet() {
        if (!active || working) return
        cancelNodeTests()
        cancelAuto()
        repairing = true
        // The session, node and protocol are captured up front because switching nodes during the
        // repair can change the live fields.
        val repairSession = token
        val originalNode = node
        val originalProtocol = protocol
        // Maps each node id whose SNI was changed to the SNI it had before, so a failed repair can
        // put it back. LinkedHashMap keeps the order in which nodes were changed.
        val restore = LinkedHashMap<String, String>()
        val success = Ref.BooleanRef()
        val changed = Ref.BooleanRef()
        operate {
            // Any user stop recorded at or after this moment cancels the repair through
            // RepairInternet.checkRepair.
            val startedAt = SystemClock.elapsedRealtime()
            try {
                withTimeout(REPAIR_TIMEOUT_MILLIS) {
                    NewServiceLog.event(ctx, "repair.begin", mapOf("node_id" to originalNode))
                    RepairInternetCoroutine(this@FunmegoNewService, originalProtocol, success, originalNode, repairSession, startedAt, restore, changed).run()
                }
            } catch (_: TimeoutCancellationException) {
                // Only the message changes here; success stays false.
                message = "本轮修复已超时，已停止测试，请检查网络或上报诊断"
            } finally {
                // NonCancellable lets this cleanup run even though the coroutine may already be
                // cancelled.
                withContext(NonCancellable) {
                    repairInternetRestore(success, repairSession, changed, originalNode, originalProtocol, restore)
                }
            }
        }
    }

    /**
     * Disconnects only while repairConnecting is set, then reports the cancellation through
     * message, the log and render.
     */
    private fun cancelRepair() {
        op?.cancel()
        if (repairConnecting) host.disconnect()
        progressStage = ""
        message = "已取消修复"
        NewServiceLog.event(ctx, "repair.cancel")
        render()
    }

    suspend fun prepareReport(): String = reportLock.withLock { prepareReportUnlocked() }

    /**
     * Names the folder after the first 12 bytes of the SHA-256 digest of notificationAccount(),
     * written as 24 lowercase hex characters. For example, byte 0x0a becomes "0a". Each account
     * gets its own report folder, and mkdirs runs on every call.
     */
    internal fun reportsDir(): File {
        val accountHash = MessageDigest.getInstance("SHA-256")
            .digest(notificationAccount().toByteArray())
            .take(12)
            .joinToString("") { byte -> "%02x".format(byte) }
        return File(ctx.filesDir, "new-service/reports/$accountHash").apply { mkdirs() }
    }

    /**
     * listFiles can return null, which orEmpty turns into an empty list. Only .txt files within
     * the limit are kept, newest first.
     */
    fun localReports(): List<File> = reportsDir().listFiles()
        .orEmpty()
        .filter { it.isFile && it.name.endsWith(".txt") && it.length() <= REPORT_LIMIT }
        .sortedByDescending { it.lastModified() }

    /**
     * Returns an empty string when no report file has been loaded.
     */
    fun localReportName(): String = reportFile?.name ?: ""

    suspend fun selectLocalReport(name: String) = reportLock.withLock {
        loadLocalReport(name)
    }

    private suspend fun loadLocalReport(name: String) {
        // Captured before the IO work so a change of account during the read can be detected.
        val session = token
        val file = localReports().firstOrNull { it.name == name } ?: error("本地报告不存在")
        // The text and the upload body (the sidecar <file>.json if present) are read on IO. A failure
        // throws, and the existing report fields stay unchanged.
        val loaded = withContext(Dispatchers.IO, FunmegoNewServiceReadLocalReport(file, this))
        // If the account changed while reading, the loaded report is dropped instead of being
        // attached to the new session.
        if (token != session) throw CancellationException("账号已变化")
        reportText = loaded.first
        pendingReport = loaded.second
        reportFile = file
        pendingReportSession = session
        forceNewReport = false
    }

/*
 * Builds, saves and uploads a diagnostics report for the account currently signed in, and passes
 * user and permission events to a Host that owns the connection and the UI. The report text
 * combines a device header with the newest tails of the event logs, is redacted, and is stored as
 * text with a JSON sidecar in the account's report folder before any upload. The token, the cached report, the
 * uploading flag and the status message are shared by these calls. Each suspending step copies the
 * token first and compares it afterwards, so results from an account that has since changed are
 * dropped.
 */

    /**
     * Tries three sources in order: the cached report for the current token, a local report
     * younger than 600000 ms (ten minutes) unless a rebuild was forced, and finally a freshly
     * built report.
     */
    private suspend fun prepareReportUnlocked(): String {
        if (pendingReport != null && pendingReportSession == token) {
            return reportText
        }

        // Reuse a local report written within the last ten minutes.
        val latest = localReports().firstOrNull()
        if (!forceNewReport && latest != null && System.currentTimeMillis() - latest.lastModified() < 600000L) {
            loadLocalReport(latest.name)
            return reportText
        }

        // Cleared before building, so one newReport call forces exactly one rebuild.
        forceNewReport = false
        val session = token

        val text = withContext(Dispatchers.IO) {
            // A missing directory gives null, which becomes an empty list, leaving only the
            // header. Sorting newest first makes the byte budget favour recent logs.
            val logs = File(ctx.filesDir, "new-service/logs").listFiles()
                ?.filter { Regex("events-(ui|bg)\\.jsonl(\\.[123])?").matches(it.name) }
                ?.sortedByDescending { it.lastModified() }
                ?: emptyList()
            val device = listOf(Build.MANUFACTURER, Build.MODEL).distinct().joinToString(" ")
            val builder = StringBuilder(
                "FunMeGo Android " + clientVersion + "\nAndroid版本: " + Build.VERSION.RELEASE +
                    " (API " + Build.VERSION.SDK_INT + ")\n手机型号: " + device + "\n生成时间: " +
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date()) + "\n"
            )
            // Read at most 128 KiB from the tail of each log, 640 KiB in total.
            var remaining = 655360
            for (file in logs) {
                if (remaining <= 0) break
                RandomAccessFile(file, "r").use { input ->
                    val size = minOf(input.length(), minOf(remaining, 131072).toLong()).toInt()
                    input.seek(input.length() - size)
                    val bytes = ByteArray(size)
                    input.readFully(bytes)
                    builder.append("\n")
                    builder.append(file.name)
                    builder.append("\n")
                    builder.append(String(bytes, Charsets.UTF_8))
                    remaining -= size
                }
            }
            NewServiceDiagnostics.redact(builder.toString())
        }

        // Throwing CancellationException here discards the work if the account changed while logs
        // were being read.
        if (session != token) {
            throw CancellationException("账号已变化")
        }
        reportText = text
        pendingReportSession = session

        // The UUID is created once per build, so a retry that reuses pendingReport sends the same
        // request_key again.
        val report = JSONObject().put("request_key", UUID.randomUUID().toString())
            .put("text", text).put("client_version", clientVersion)
            .put("platform", "android").put("os_version", Build.VERSION.RELEASE)
            .put("device_model", listOf(Build.MANUFACTURER, Build.MODEL).distinct().joinToString(" "))

        val file = withContext(Dispatchers.IO) { writeDiagnosticReport(text, report) }

        // Deletes the file just written, so no report is left behind for a replaced account.
        if (session != token) {
            file.delete(); File("${file.path}.json").delete()
            throw CancellationException("账号已变化")
        }
        reportFile = file
        pendingReport = report
        return text
    }

    fun localReportText(): String = reportText

    fun isUploading(): Boolean = uploading

    fun uploadReport() {
        exportLogs()
    }

    private fun exportLogs() {
        if (!loggedIn) {
            showMessage("请先登录后上报诊断日志"); return
        }
        // Prevents overlapping uploads. The finally block always resets the flag and notifies the
        // Host.
        if (uploading) return
        uploading = true
        val session = token
        scope.launch {
            try {
                prepareReport()
                // If preparation left no pending report, the coroutine ends quietly and finally
                // still runs.
                val report = pendingReport ?: return@launch
                showMessage("正在上报诊断日志…")
                val result = withContext(Dispatchers.IO, FunmegoNewServiceUploadDiagnostics(this@FunmegoNewService, session, report))
                if (token != session) return@launch
                showMessage("诊断日志已上报，编号：${result.getJSONObject("report").getString("id")}。相同报告已保存在本机。")
                NewServiceLog.event(ctx, "diagnostics.upload.success")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Errors are reported only if the same account is still signed in.
                if (session == token) {
                    error(e)
                    showMessage("上报未确认，本地报告仍可查看；重试复用同一报告。")
                }
            } finally {
                uploading = false
                host.diagnosticsChanged()
            }
        }
    }

    fun newReport() {
        // Ignored during an upload so the report being sent is not cleared midway.
        if (!uploading) {
            pendingReport = null
            reportText = ""
            reportFile = null
            forceNewReport = true
        }
    }

    fun diagnosticStatus(): String? = message

    fun userDisconnect() {
        // While a repair is running, the repair is cancelled and the Host is disconnected directly
        // instead of going through disconnect().
        if (repairing) {
            cancelRepair()
            host.disconnect()
        } else {
            disconnect()
        }
    }

    fun permissionDenied() {
        // Stops automatic work and the running operation before the Host disconnects, then shows
        // the reason.
        cancelAuto()
        op?.cancel()
        host.disconnect()
        message = "未获得VPN权限，已取消连接"
        render()
    }

    fun showDiagnostics() {
        host.showPage("diagnostics")
    }

    /**
     * False when data is null or environment is anything other than "production".
     */
    fun isFormalAccount(): Boolean = data?.optString("environment") == "production"

    /**
     * Returns an empty array when data is null or has no ledger.
     */
    fun billingRows(): JSONArray = data?.optJSONArray("ledger") ?: JSONArray()
}
