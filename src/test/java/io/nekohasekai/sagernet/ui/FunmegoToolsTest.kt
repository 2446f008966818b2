/*
 * Tests the simple panel, the route log with manual direct rules and the support chat on
 * FunmegoActivity against the stubs. The simple-panel tests sign in with legacy balance and take
 * an hourly line. The route test holds a CONNECT open through the local mixed port so the engine
 * lists the host. It then reads proxy or direct for that host after each rule change, and each
 * change forces a reconnect. The chat test checks that a message sent straight through the API
 * shows on a later poll.
 */
package io.nekohasekai.sagernet.ui

import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.stubs.LegacyApiServer
import io.nekohasekai.sagernet.stubs.NewServiceServer
import io.nekohasekai.sagernet.stubs.StubNodes
import io.nekohasekai.sagernet.stubs.grantBalance
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.Socket
import java.time.Duration

/** The simple panel, the route log with manual rules and the support chat, driven on FunmegoActivity against the stubs. */
@RunWith(RobolectricTestRunner::class)
class FunmegoToolsTest {
    @get:Rule
    val screen = FunmegoScreen()
    private val run get() = screen.run
    private val activity get() = run.activity

    @After
    fun stop() {
        // Restarts hk, which the auto-fix test stops.
        StubNodes.start("hk")
    }

    /**
     * Finds the first visible group that has a child whose text contains text, then clicks the
     * view in it whose text equals button, for example "直连" on the host's row. It throws if either
     * is missing.
     */
    private fun tapBeside(text: String, button: String) = activity.shown().filterIsInstance<ViewGroup>()
        .first { g -> (0 until g.childCount).any { (g.getChildAt(it) as? TextView)?.text?.contains(text) == true } }
        .let { g -> views(g).first { (it as? TextView)?.text == button } }.performClick()

    /** Signs in with balance and takes an hourly line from the simple panel. */
    private fun simpleConnected(email: String) {
        // A grant of 5_000 is enough for an hourly line.
        LegacyApiServer.grantBalance(email, 5_000)
        run.signIn(email)
        activity.tap("简洁模式")
        activity.tap("申请并连接")
        // simpleBusy must also be false, so the panel's job has ended before the test goes on.
        run.until("connected") { run.connected() && !activity.simpleBusy }
    }

    @Test
    fun requestAndConnectOffersRechargeWithoutBalanceThenConnects() {
        run.signIn("simple@example.com")
        activity.tap("简洁模式")
        activity.tap("申请并连接")
        // Without balance the panel offers "去充值", which opens the recharge page.
        run.until("refused") { activity.screenHas("余额不足，请先充值") }
        activity.tap("去充值")
        run.until("recharge page") { activity.proPageKey == "recharge" }
        LegacyApiServer.grantBalance("simple@example.com", 5_000)
        activity.tap("简洁模式")
        activity.tap("申请并连接")
        run.until("connected") { run.connected() }
        // The only line is the one the connection uses, and the running config belongs to the
        // selected proxy.
        assertEquals(activity.myLines.single().id, activity.connectionLineId)
        assertEquals(DataStore.selectedProxy, activity.runningConfigProof()!!.profileId)
    }

    @Test
    fun autoFixRecoversADeadLineOnTheBackupProtocol() {
        simpleConnected("fixer@example.com")
        StubNodes.stop("hk")
        activity.tap("一键修复")
        // Waits for step 4 of 4 while hk is down, then restarts hk so the protocol switch can
        // reach it.
        run.until("reconnect and disguises failed") { activity.screenHas("第 4/4 步：切换线路协议") }
        StubNodes.start("hk")
        run.until("recovered") { !activity.simpleBusy }
        // An empty error and the "backup" protocol show that the fix ended on the protocol switch.
        assertEquals("", activity.simpleError)
        assertEquals("backup", activity.connectionProtocol)
        run.until("connected") { run.connected() }
    }

    @Test
    fun switchesToAnotherHourlyLineThenToAMonthlyOne() {
        simpleConnected("switcher@example.com")
        val first = activity.connectionLineId
        activity.tap("换一条按小时线路")
        run.until("hourly switched") { run.connected() && activity.connectionLineId != first && !activity.simpleBusy }
        // After the hourly switch a single line remains, on shared server 2.
        assertEquals(listOf(2), activity.myLines.map { it.sharedServerId })
        activity.tap("换包月线路")
        run.until("monthly switched") { run.connected() && activity.myLines.any { it.id == activity.connectionLineId && it.isMonthly } && !activity.simpleBusy }
        // The monthly line sits on shared server 1.
        assertEquals(1, activity.myLines.first { it.isMonthly }.sharedServerId)
    }

    /** A connection through the tunnel that stays open, so the engine lists it. */
    private fun hold(host: String) = Socket("127.0.0.1", DataStore.mixedPort).apply {
        // A plain CONNECT request. Reading one byte waits for the reply, so the tunnel is open
        // before the log is read.
        getOutputStream().write("CONNECT $host:443 HTTP/1.1\r\n\r\n".toByteArray())
        getInputStream().read()
    }

    /**
     * Waits for a connection whose config generation differs from previous, that is, one rebuilt
     * after the change.
     */
    private fun reconnected(previous: String) = run.until("reconnected") { run.connected() && activity.runningConfigProof()?.generation != previous }

    @Test
    fun aManualRuleSendsAHostDirectAndShowsInTheRouteLog() {
        NewServiceServer.grantBalance("router@example.com", 5_000_000)
        run.signIn("router@example.com")
        run.buyAndConnect()
        var held = hold("app.example")
        activity.tap("分流")
        run.until("proxied") { activity.screenHas("app.example\nproxy") }
        var generation = activity.runningConfigProof()!!.generation
        // Marking the host direct from its log row reconnects with a new config.
        tapBeside("app.example", "直连")
        reconnected(generation)
        // The held connection went through the previous config, so a new one is opened to log the
        // new routing.
        held.close(); held = hold("app.example")
        activity.tap("刷新")
        run.until("direct") { activity.screenHas("app.example\ndirect · 手动") }
        activity.tap("直连规则")
        val rules = { activity.shown().filterIsInstance<EditText>().firstOrNull { it.hint == "每行一个域名" } }
        run.until("rules loaded") { rules() != null } // they load in the background
        val input = rules()!!
        assertEquals("app.example", input.text.toString())
        generation = activity.runningConfigProof()!!.generation
        // Clearing the rule list and saving reconnects again, after which the host goes through
        // the proxy and no manual mark is left.
        input.setText("")
        activity.tap("保存")
        reconnected(generation)
        held.close(); held = hold("app.example")
        activity.tap("刷新")
        run.until("proxied again") { activity.screenHas("app.example\nproxy") }
        assertFalse(activity.screenHas("手动"))
        held.close()
    }

    @Test
    fun aSupportMessageShowsAfterSendingAndOthersOnTheNextPoll() {
        run.signIn("helpdesk@example.com")
        activity.tap("客服")
        run.until("empty chat") { activity.screenHas("有问题请留言") }
        activity.shown().filterIsInstance<EditText>().first { it.hint == "输入要咨询的问题" }.setText("连不上")
        activity.tap("发送")
        run.until("sent") { activity.screenHas("我：连不上") && activity.screenHas("客服：已收到您的第 1 条留言") }
        // Sent through the API rather than the screen, so it can only appear through a poll.
        activity.api.sendSupportMessage("还在吗")
        // Advances the main looper's clock ten seconds so a scheduled poll falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        run.until("polled") { activity.screenHas("我：还在吗") }
    }
}
