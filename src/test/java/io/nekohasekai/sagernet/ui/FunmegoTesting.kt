package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.ProxyService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.stubs.StubNetworkShadow
import io.nekohasekai.sagernet.stubs.StubServers
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.net.ServerSocket
import java.time.Duration

/** FunmegoActivity started against the stub servers, with ProxyService bound as the system binds it. */
internal class FunmegoRun(val controller: ActivityController<FunmegoActivity>, val service: ProxyService, val binder: BaseService.Binder) {
    val activity: FunmegoActivity get() = controller.get()
}

/** Where a document the screen asks to create is written. */
internal val savedDocument: Uri = Uri.parse("content://documents/report.txt")

internal fun startFunmego(): FunmegoRun {
    val app = RuntimeEnvironment.getApplication()
    StubServers.start()
    StubNetworkShadow.online(app)
    DataStore.mixedPort = ServerSocket(0).use { it.localPort }
    val service = Robolectric.buildService(ProxyService::class.java).create().get()
    val binder = service.onBind(Intent()) as BaseService.Binder
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ProxyService::class.java), binder)
    val controller = Robolectric.buildActivity(FunmegoActivity::class.java).setup()
    // What the binding (BIND_AUTO_CREATE) left there is no start of the service.
    shadowOf(app).clearStartedServices()
    return FunmegoRun(controller, service, binder)
}

/** Starts the screen before each test and stops it after the test's own @After. */
class FunmegoScreen : ExternalResource() {
    internal lateinit var run: FunmegoRun
    override fun before() { run = startFunmego() }
    override fun after() = run.stop()
}

internal fun FunmegoRun.stop() {
    if (BaseService.State.entries[binder.state].started) binder.stop()
}

/**
 * Runs the main looper at about the pace of the clock until [done], doing the system's and the user's part:
 * ProxyService starts when asked, the VPN permission is granted and a document to create is [savedDocument].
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
            if (it.intent.action == Intent.ACTION_CREATE_DOCUMENT) {
                shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, Intent().setData(savedDocument))
            } else {
                ShadowVpnService.setPrepareResult(null)
                shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null)
            }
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
internal fun FunmegoActivity.tap(text: String) = taps(text).first().performClick()
private fun FunmegoActivity.taps(text: String) =
    shown().filter { it.hasOnClickListeners() && ((it as? TextView)?.text?.lines()?.first() == text || it.contentDescription == text) }
/** Taps the [index]th enabled one of what shows [text], once there is one. */
internal fun FunmegoRun.tap(text: String, index: Int = 0) {
    until("button $text") { activity.taps(text).count { it.isEnabled } > index }
    activity.taps(text).filter { it.isEnabled }[index].performClick()
}

internal fun FunmegoRun.connected() = activity.connectionState == FunmegoConnectionState.CONNECTED && binder.state == BaseService.State.Connected.ordinal

/** Signs in (a stub account's password is name-pass) until the lines have loaded and, with [newService], the new service has synced the balance. */
internal fun FunmegoRun.signIn(email: String, password: String = email.substringBefore('@') + "-pass", newService: Boolean = true) {
    activity.accountInput.setText(email)
    activity.passwordInput.setText(password)
    activity.tap("登录")
    until("signed in") { activity.api.hasCookie() && activity.servers.isNotEmpty() && (!newService || activity.screenHas("$email · 余额 \$")) }
}

/** Flex time bought from the purchase dialog, which then connects by itself. */
internal fun FunmegoRun.buyAndConnect() {
    activity.tap("连接或断开")
    until("price loaded") { activity.shown().any { it.hasOnClickListeners() && (it as? TextView)?.text == "开通权益" && it.isEnabled } }
    activity.tap("开通权益")
    until("connected") { connected() }
}
