package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.ProxyService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.stubs.LegacyApiServer
import io.nekohasekai.sagernet.stubs.NewServiceServer
import io.nekohasekai.sagernet.stubs.StubNetworkShadow
import io.nekohasekai.sagernet.stubs.StubNodes
import io.nekohasekai.sagernet.stubs.StubServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration

/** The simple panel, the route log with manual rules and the support chat, driven on FunmegoActivity against the stubs. */
@RunWith(RobolectricTestRunner::class)
class FunmegoToolsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var service: ProxyService
    private lateinit var binder: BaseService.Binder
    private lateinit var activity: FunmegoActivity

    @Before
    fun start() {
        StubServers.start()
        StubNetworkShadow.online(app)
        DataStore.mixedPort = ServerSocket(0).use { it.localPort }
        service = Robolectric.buildService(ProxyService::class.java).create().get()
        binder = service.onBind(Intent()) as BaseService.Binder
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ProxyService::class.java), binder)
        activity = Robolectric.buildActivity(FunmegoActivity::class.java).setup().get()
        shadowOf(app).clearStartedServices()
    }

    @After
    fun stop() {
        StubNodes.start("hk")
        if (BaseService.State.entries[binder.state].started) binder.stop()
    }

    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "$what; service ${binder.state} ${binder.lastError}; screen: ${texts()}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            shadowOf(app).nextStartedService?.let { service.onStartCommand(it, 0, 1) }
            shadowOf(activity).nextStartedActivityForResult?.let {
                ShadowVpnService.setPrepareResult(null)
                shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null)
            }
            Thread.sleep(50)
        }
    }

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun roots() = listOfNotNull(activity.window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)
    private fun shown() = roots().flatMap(::views).filter { it.isShown }
    private fun texts() = shown().mapNotNull { (it as? TextView)?.text?.toString()?.takeIf(String::isNotBlank) }
    private fun tap(text: String) = shown().first { it.hasOnClickListeners() && ((it as? TextView)?.text?.toString() == text || it.contentDescription == text) }.performClick()
    private fun tapBeside(text: String, button: String) = shown().filterIsInstance<ViewGroup>()
        .first { g -> (0 until g.childCount).any { (g.getChildAt(it) as? TextView)?.text?.contains(text) == true } }
        .let { g -> views(g).first { (it as? TextView)?.text == button } }.performClick()
    private fun screenHas(text: String) = texts().any { text in it }
    private fun connected() = activity.connectionState == FunmegoConnectionState.CONNECTED && binder.state == BaseService.State.Connected.ordinal

    private fun signIn(email: String) {
        activity.accountInput.setText(email)
        activity.passwordInput.setText(email.substringBefore('@') + "-pass")
        tap("登录")
        until("signed in") { activity.servers.isNotEmpty() && activity.newService.loggedIn }
    }

    /** Signs in with balance and takes an hourly line from the simple panel. */
    private fun simpleConnected(email: String) {
        LegacyApiServer.grantBalance(email, 5_000)
        signIn(email)
        tap("简洁模式")
        tap("申请并连接")
        until("connected") { connected() && !activity.simpleBusy }
    }

    @Test
    fun requestAndConnectOffersRechargeWithoutBalanceThenConnects() {
        signIn("simple@example.com")
        tap("简洁模式")
        tap("申请并连接")
        until("refused") { screenHas("余额不足，请先充值") }
        tap("去充值")
        until("recharge page") { activity.proPageKey == "recharge" }
        LegacyApiServer.grantBalance("simple@example.com", 5_000)
        tap("简洁模式")
        tap("申请并连接")
        until("connected") { connected() }
        assertEquals(activity.myLines.single().id, activity.connectionLineId)
        assertEquals(DataStore.selectedProxy, activity.runningConfigProof()!!.profileId)
    }

    @Test
    fun autoFixRecoversADeadLineOnTheBackupProtocol() {
        simpleConnected("fixer@example.com")
        StubNodes.stop("hk")
        tap("一键修复")
        until("reconnect and disguises failed") { screenHas("第 4/4 步：切换线路协议") }
        StubNodes.start("hk")
        until("recovered") { !activity.simpleBusy }
        assertEquals("", activity.simpleError)
        assertEquals("backup", activity.connectionProtocol)
        until("connected") { connected() }
    }

    @Test
    fun switchesToAnotherHourlyLineThenToAMonthlyOne() {
        simpleConnected("switcher@example.com")
        val first = activity.connectionLineId
        tap("换一条按小时线路")
        until("hourly switched") { connected() && activity.connectionLineId != first && !activity.simpleBusy }
        assertEquals(listOf(2), activity.myLines.map { it.sharedServerId })
        tap("换包月线路")
        until("monthly switched") { connected() && activity.myLines.any { it.id == activity.connectionLineId && it.isMonthly } && !activity.simpleBusy }
        assertEquals(1, activity.myLines.first { it.isMonthly }.sharedServerId)
    }

    /** A connection through the tunnel that stays open, so the engine lists it. */
    private fun hold(host: String) = Socket("127.0.0.1", DataStore.mixedPort).apply {
        getOutputStream().write("CONNECT $host:443 HTTP/1.1\r\n\r\n".toByteArray())
        getInputStream().read()
    }

    private fun reconnected(previous: String) = until("reconnected") { connected() && activity.runningConfigProof()?.generation != previous }

    @Test
    fun aManualRuleSendsAHostDirectAndShowsInTheRouteLog() {
        NewServiceServer.grantBalance("router@example.com", 5_000_000)
        signIn("router@example.com")
        tap("连接或断开")
        until("price loaded") { shown().any { it.hasOnClickListeners() && (it as? TextView)?.text == "开通权益" && it.isEnabled } }
        tap("开通权益")
        until("connected") { connected() }
        var held = hold("app.example")
        tap("分流")
        until("proxied") { screenHas("app.example\nproxy") }
        var generation = activity.runningConfigProof()!!.generation
        tapBeside("app.example", "直连")
        reconnected(generation)
        held.close(); held = hold("app.example")
        tap("刷新")
        until("direct") { screenHas("app.example\ndirect · 手动") }
        tap("直连规则")
        until("rules editor") { shown().any { it is EditText && it.hint == "每行一个域名" } }
        val input = shown().filterIsInstance<EditText>().last()
        assertEquals("app.example", input.text.toString())
        generation = activity.runningConfigProof()!!.generation
        input.setText("")
        tap("保存")
        reconnected(generation)
        held.close(); held = hold("app.example")
        tap("刷新")
        until("proxied again") { screenHas("app.example\nproxy") }
        assertFalse(screenHas("手动"))
        held.close()
    }

    @Test
    fun aSupportMessageShowsAfterSendingAndOthersOnTheNextPoll() {
        signIn("helpdesk@example.com")
        tap("客服")
        until("empty chat") { screenHas("有问题请留言") }
        shown().filterIsInstance<EditText>().first { it.hint == "输入要咨询的问题" }.setText("连不上")
        tap("发送")
        until("sent") { screenHas("我：连不上") && screenHas("客服：已收到您的第 1 条留言") }
        activity.api.sendSupportMessage("还在吗")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        until("polled") { screenHas("我：还在吗") }
    }
}
