/*
 * Keeps the state and view-building helpers for a service screen. A session token, the chosen node
 * and the protocol are read from private SharedPreferences when the object is built, and the last
 * server JSON is cached in data. Entitlement state, node eligibility, a server-corrected clock and
 * price text are all derived from that JSON. Login, connect, disconnect and page changes are
 * handed to the caller's Host. Views are built in code with sizes scaled from dp.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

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
  private var homePanel: LinearLayout? = null

  private val homeSpacing = mutableListOf<View>()
  private var circle: FrameLayout? = null
  private var circleLabel: TextView? = null
  private var circleHint: TextView? = null
  private var circleIcon: ImageView? = null
  private var status: TextView? = null
  private var repair: TextView? = null
  private var info: TextView? = null
  private var usedValue: TextView? = null
  private var timeValue: TextView? = null
  private var uploadValue: TextView? = null
  private var downloadValue: TextView? = null
  private var feeMode: TextView? = null
  private var flowValue: TextView? = null
  private var entitlement: TextView? = null
  private var cost: TextView? = null
  private var linesButton: Button? = null
  private var stopButton: LinearLayout? = null
  private var nodeGrid: LinearLayout? = null
  private var settingsButton: Button? = null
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

}
