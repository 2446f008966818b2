package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import io.nekohasekai.sagernet.BuildConfig
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.ProxyService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.fmt.hysteria.HysteriaBean
import io.nekohasekai.sagernet.stubs.NewServiceServer
import io.nekohasekai.sagernet.stubs.StubNetworkShadow
import io.nekohasekai.sagernet.stubs.StubNodes
import io.nekohasekai.sagernet.stubs.StubServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FunmegoActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var service: ProxyService
    private lateinit var binder: BaseService.Binder
    private lateinit var controller: ActivityController<FunmegoActivity>
    private lateinit var activity: FunmegoActivity
    private val document = Uri.parse("content://documents/report.txt")

    @Before
    fun start() {
        StubServers.start()
        StubNetworkShadow.online(app)
        DataStore.mixedPort = ServerSocket(0).use { it.localPort }
        service = Robolectric.buildService(ProxyService::class.java).create().get()
        binder = service.onBind(Intent()) as BaseService.Binder
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ProxyService::class.java), binder)
        controller = Robolectric.buildActivity(FunmegoActivity::class.java).setup()
        activity = controller.get()
        // What the binding (BIND_AUTO_CREATE) left there is no start of the service.
        shadowOf(app).clearStartedServices()
    }

    @After
    fun stop() {
        // Destroyed, the screen stops its lease watch, which would otherwise outlive the test.
        controller.pause().stop().destroy()
        if (BaseService.State.entries[binder.state].started) binder.stop()
    }

    /**
     * Runs the main looper at about the pace of the clock until [done], doing the system's and the user's part:
     * ProxyService starts when asked, the VPN permission is granted and a document to create is [document].
     */
    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "$what; service ${binder.state} ${binder.lastError}; screen: ${texts()}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            shadowOf(app).nextStartedService?.let { service.onStartCommand(it, 0, 1) }
            shadowOf(activity).nextStartedActivityForResult?.let {
                if (it.intent.action == Intent.ACTION_CREATE_DOCUMENT) {
                    shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, Intent().setData(document))
                } else {
                    ShadowVpnService.setPrepareResult(null)
                    shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null)
                }
            }
            Thread.sleep(50)
        }
    }

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun roots() = listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView, activity.window.decorView)
    private fun shown() = roots().flatMap(::views).filter { it.isShown }
    private fun texts() = shown().mapNotNull { (it as? TextView)?.text?.toString()?.takeIf(String::isNotBlank) }
    /** Taps the view labelled [text] (or the first line of its label), or described so. */
    private fun tap(text: String) = shown().first {
        it.hasOnClickListeners() && ((it as? TextView)?.text?.lines()?.first() == text || it.contentDescription == text)
    }.performClick()
    private fun screenHas(text: String) = texts().any { text in it }
    private fun toasted(text: String) = until("toast $text") { ShadowToast.getTextOfLatestToast() == text }
    private fun field(hint: String) = shown().first { it is EditText && it.hint == hint } as EditText

    private fun signIn(email: String, password: String) {
        activity.accountInput.setText(email)
        activity.passwordInput.setText(password)
        tap("登录")
        until("signed in") { screenHas("$email · 余额 \$") }
    }

    private fun connected() = activity.connectionState == FunmegoConnectionState.CONNECTED && binder.state == BaseService.State.Connected.ordinal

    /** Flex time bought from the purchase dialog, which then connects by itself. */
    private fun buyAndConnect() {
        tap("连接或断开")
        until("price loaded") { shown().any { it.hasOnClickListeners() && (it as? TextView)?.text == "开通权益" && it.isEnabled } }
        tap("开通权益")
    }

    @Test
    fun signInShowsTheAccountStateAndSignsOut() {
        signIn("user@example.com", "user-pass")
        assertTrue(activity.newService.loggedIn)
        activity.openToolPanel("account")
        tap("退出登录")
        until("signed out") { activity.accountInput.isShown }
        assertFalse(activity.newService.loggedIn)
    }

    @Test
    fun buyingTimeIsRefusedWithoutBalanceAndConnectsOnceGranted() {
        signIn("buyer@example.com", "buyer-pass")
        buyAndConnect()
        until("refused") { screenHas("余额不足") }
        NewServiceServer.grantBalance("buyer@example.com", 5_000_000)
        tap("开通权益")
        until("bought and connected") { connected() }
        assertTrue(activity.runningConfigProof()!!.connected)
    }

    @Test
    fun connectsWithAMatchingProofAndDisconnects() {
        NewServiceServer.grantBalance("rider@example.com", 5_000_000)
        signIn("rider@example.com", "rider-pass")
        buyAndConnect()
        until("connected") { connected() }
        val first = activity.runningConfigProof()!!
        assertEquals(DataStore.selectedProxy, first.profileId)
        tap("连接或断开")
        until("disconnected") { activity.connectionState == FunmegoConnectionState.IDLE && binder.state == BaseService.State.Stopped.ordinal }
        tap("连接或断开")
        until("connected again") { connected() }
        assertNotEquals(first.generation, activity.runningConfigProof()!!.generation)
    }

    @Test
    fun stopBillingEndsTheEntitlementAndTheConnection() {
        NewServiceServer.grantBalance("stopbill@example.com", 5_000_000)
        signIn("stopbill@example.com", "stopbill-pass")
        buyAndConnect()
        until("connected") { connected() }
        tap("停止计费")
        tap("停止计费")
        until("stopped") { binder.state == BaseService.State.Stopped.ordinal && screenHas("未开通") }
    }

    @Test
    fun diagnosticsAreBuiltSavedToAFileAndUploaded() {
        signIn("user@example.com", "user-pass")
        tap("诊断")
        tap("生成报告")
        until("report") { activity.newService.localReportText().isNotBlank() }
        val saved = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(document, saved)
        tap("保存到文件")
        toasted("诊断日志已保存")
        assertEquals(activity.newService.localReportText(), saved.toString("UTF-8"))
        tap("上报")
        until("uploaded") { screenHas("诊断日志已上报，编号") }
    }

    @Test
    fun theSubscriptionLinkIsCopied() {
        signIn("user@example.com", "user-pass")
        tap("账户")
        tap("复制订阅链接")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        assertTrue(clip.toString(), clip.startsWith("https://root.example/new-service/sub/"))
    }

    @Test
    fun aCustomRootIsCheckedThenSavedAndAsksToSignInAgain() {
        signIn("user@example.com", "user-pass")
        tap("账户")
        field("自定义服务域名").setText("https://app.example")
        tap("保存域名")
        toasted("服务暂不可用")
        field("自定义服务域名").setText("https://root.example/")
        tap("保存域名")
        toasted("域名已保存，请重新登录")
        assertFalse(activity.newService.loggedIn)
        assertEquals("https://root.example", NewServiceDomains.root())
    }

    @Test
    fun theVersionChipChecksForAnUpdate() {
        until("start-up check") { !activity.updateChecking }
        tap("v${BuildConfig.VERSION_NAME}")
        until("checked") { screenHas("当前已是最新版本 ${BuildConfig.VERSION_NAME}") }
    }

    @Test
    fun aNodeIsPickedAfterALatencyTest() {
        NewServiceServer.grantBalance("nodepick@example.com", 5_000_000)
        signIn("nodepick@example.com", "nodepick-pass")
        buyAndConnect()
        until("connected") { connected() }
        tap("线路选择")
        tap("测速(访问真实Google)")
        until("latencies") { texts().count { it.endsWith(" ms") } == StubNodes.names.size }
        tap("JP")
        until("connected to JP") { connected() && activity.runningConfigProof()?.port == StubNodes.port("jp") }
    }

    @Test
    fun theSniAndThenTheProtocolAreSwitchedWithAReconnect() {
        NewServiceServer.grantBalance("sniproto@example.com", 5_000_000)
        signIn("sniproto@example.com", "sniproto-pass")
        buyAndConnect()
        until("connected") { connected() }
        val first = activity.runningConfigProof()!!
        tap("连接设置")
        until("SNI choices") { shown().any { it is Spinner } }
        (shown().first { it is Spinner } as Spinner).setSelection(1)
        until("reconnected with the new SNI") { connected() && activity.runningConfigProof()!!.fingerprint != first.fingerprint }
        tap("连接设置")
        tap("Hysteria2")
        until("reconnected on Hysteria2") { connected() && ProfileManager.getProfile(activity.runningConfigProof()!!.profileId)!!.requireBean() is HysteriaBean }
    }
}
