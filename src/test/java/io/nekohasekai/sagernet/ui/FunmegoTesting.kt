package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.ProxyService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.stubs.StubNetworkShadow
import io.nekohasekai.sagernet.stubs.StubServers
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.net.ServerSocket
import java.time.Duration

/** FunmegoActivity started against the stub servers, with ProxyService bound as the system binds it. */
internal class FunmegoRun(val activity: FunmegoActivity, val service: ProxyService, val binder: BaseService.Binder)

internal fun startFunmego(): FunmegoRun {
    val app = RuntimeEnvironment.getApplication()
    StubServers.start()
    StubNetworkShadow.online(app)
    DataStore.mixedPort = ServerSocket(0).use { it.localPort }
    val service = Robolectric.buildService(ProxyService::class.java).create().get()
    val binder = service.onBind(Intent()) as BaseService.Binder
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ProxyService::class.java), binder)
    val activity = Robolectric.buildActivity(FunmegoActivity::class.java).setup().get()
    // What the binding (BIND_AUTO_CREATE) left there is no start of the service.
    shadowOf(app).clearStartedServices()
    return FunmegoRun(activity, service, binder)
}

internal fun FunmegoRun.stop() {
    if (BaseService.State.entries[binder.state].started) binder.stop()
}

/**
 * Runs the main looper at about the pace of the clock until [done], doing the system's and the user's part:
 * ProxyService starts when asked, and the VPN permission is granted.
 */
internal fun FunmegoRun.until(what: String, done: () -> Boolean) {
    val app = RuntimeEnvironment.getApplication()
    val end = System.currentTimeMillis() + 30_000
    while (!done()) {
        check(System.currentTimeMillis() < end) {
            "$what; service ${binder.state} ${binder.lastError}; toast ${ShadowToast.getTextOfLatestToast()}; screen: ${activity.texts()}"
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        shadowOf(app).nextStartedService?.let { service.onStartCommand(it, 0, 1) }
        shadowOf(activity).nextStartedActivityForResult?.let {
            ShadowVpnService.setPrepareResult(null)
            shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null)
        }
        Thread.sleep(50)
    }
}

internal fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** The visible views, those of a showing dialog first. */
internal fun FunmegoActivity.shown() = listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView, window.decorView)
    .flatMap(::views).filter { it.isShown }
internal fun FunmegoActivity.texts() = shown().mapNotNull { (it as? TextView)?.text?.toString()?.takeIf(String::isNotBlank) }
internal fun FunmegoActivity.screenHas(text: String) = texts().any { text in it }
/** Taps what shows [text] (as its first line, as the home buttons show their choice below) or is described so. */
internal fun FunmegoActivity.tap(text: String) =
    shown().first { it.hasOnClickListeners() && ((it as? TextView)?.text?.lines()?.first() == text || it.contentDescription == text) }.performClick()

internal fun FunmegoRun.connected() = activity.connectionState == FunmegoConnectionState.CONNECTED && binder.state == BaseService.State.Connected.ordinal

/** Signs in with the stub account's password (name-pass) until the new service has synced the balance. */
internal fun FunmegoRun.signIn(email: String) {
    activity.accountInput.setText(email)
    activity.passwordInput.setText(email.substringBefore('@') + "-pass")
    activity.tap("登录")
    until("signed in") { activity.screenHas("$email · 余额 \$") }
}

/** Flex time bought from the purchase dialog, which then connects by itself. */
internal fun FunmegoRun.buyAndConnect() {
    activity.tap("连接或断开")
    until("price loaded") { activity.shown().any { it.hasOnClickListeners() && (it as? TextView)?.text == "开通权益" && it.isEnabled } }
    activity.tap("开通权益")
    until("connected") { connected() }
}
