/*
 * Runs the service home screen. It keeps the session token, cached account data and progress
 * state, fits the home panel's circle and gaps to the available height, shows transfer rates and
 * calls the service API. fitHome and updateSpeed return early until their views exist. api and
 * probeNode move network work off the caller, either to IO or to the request budget. Each call
 * reads token once, so every step of that call uses the same session value.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleCoroutineScope
import io.nekohasekai.sagernet.database.ProxyEntity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class FunmegoNewService(private val ctx: Context, private val scope: LifecycleCoroutineScope, private val host: Host) {
    @Volatile private var token: String? = null
    private var data: JSONObject? = null
    private var balanceStale = false
    private var message: String? = null
    private var progressStage: String? = null
    private var progressSince = 0L
    private var working = false
    private var lastSpeedLog = 0L
    private var speedAt = 0L
    private lateinit var homePanel: LinearLayout
    private lateinit var circle: FrameLayout
    private lateinit var circleIcon: ImageView
    private lateinit var circleLabel: TextView
    private lateinit var uploadValue: TextView
    private lateinit var downloadValue: TextView
    /**
     * Views whose top margins fitHome rewrites to spread spare height. The circle may be one of
     * them, and it also gets a bottom gap.
     */
    private val homeSpacing = mutableListOf<View>()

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
        val label = circleLabel
        if (label.textSize != textSize * ctx.resources.displayMetrics.scaledDensity) label.setTextSize(textSize)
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
    private suspend fun <T> interactionIo(timeoutMs: Long = 12_000L, block: () -> T): T =
        NewServiceRequestBudget.execute(scope, timeoutMs, block)

    private suspend fun api(path: String, body: JSONObject? = null): JSONObject {
        val session = token
        // Interactive node/SNI calls run under the request budget; the rest go straight to IO.
        if (path in setOf("connection", "sni/options", "sni/select")) return interactionIo { NewServiceNet.request(ctx, session, path, body) }
        return withContext(Dispatchers.IO) { NewServiceNet.request(ctx, session, path, body) }
    }

    /**
     * Records the stage and its start time, logs it in the background without waiting, then
     * re-renders.
     */
    private fun stage(value: String) { progressStage = value; progressSince = SystemClock.elapsedRealtime(); message = value; scope.launch(Dispatchers.IO) { NewServiceLog.event(ctx, "ui.progress", mapOf("phase" to value)) }; render() }
}
