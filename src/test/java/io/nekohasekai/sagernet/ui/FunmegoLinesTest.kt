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
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.fmt.hysteria.HysteriaBean
import io.nekohasekai.sagernet.stubs.LegacyApiServer
import io.nekohasekai.sagernet.stubs.StubNetworkShadow
import io.nekohasekai.sagernet.stubs.StubNodes
import io.nekohasekai.sagernet.stubs.StubServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.net.ServerSocket
import java.time.Duration

/** The legacy account and its lines, driven from FunmegoActivity's screen against LegacyApiServer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's height, so the server list below the lines gets room
class FunmegoLinesTest {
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
        // What the binding (BIND_AUTO_CREATE) left there is no start of the service.
        shadowOf(app).clearStartedServices()
    }

    @After
    fun stop() {
        if (BaseService.State.entries[binder.state].started) binder.stop()
    }

    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "$what; status ${activity.connectionState}; service ${binder.state} ${binder.lastError}; toast ${ShadowToast.getTextOfLatestToast()}; screen: ${texts()}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            shadowOf(app).nextStartedService?.let { service.onStartCommand(it, 0, 1) }
            // The user grants the VPN permission.
            shadowOf(activity).nextStartedActivityForResult?.let {
                ShadowVpnService.setPrepareResult(null)
                shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null)
            }
            Thread.sleep(50)
        }
    }

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    // The open dialog first, so that its buttons win over the screen's.
    private fun shown() = listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView, activity.window.decorView)
        .flatMap(::views).filter { it.isShown }
    private fun texts() = shown().mapNotNull { (it as? TextView)?.text?.toString()?.takeIf(String::isNotBlank) }
    private fun buttons(text: String) = shown().filter { it.hasOnClickListeners() && it.isEnabled && (it as? TextView)?.text?.toString() == text }
    /** Taps the [index]th enabled button labelled [text], once there is one. */
    private fun tap(text: String, index: Int = 0) {
        until("button $text") { buttons(text).size > index }
        buttons(text)[index].performClick()
    }
    private fun type(hint: String, text: String) = (shown().first { it is EditText && it.hint == hint } as EditText).setText(text)
    private fun screenHas(text: String) = texts().any { text in it }
    private fun toasted(text: String) = until("toast $text") { ShadowToast.getTextOfLatestToast()?.contains(text) == true }

    private fun signIn(email: String, password: String) {
        activity.accountInput.setText(email)
        activity.passwordInput.setText(password)
        tap("登录")
        until("lines loaded") { activity.api.hasCookie() && activity.servers.isNotEmpty() }
    }

    @Test
    fun registerBillsBalanceAndPasswordChange() {
        val email = "reg${System.nanoTime()}@example.com"
        tap("注册")
        type("邮箱", email); type("密码", "reg-pass")
        until("captcha") { LegacyApiServer.captchaCode(activity.api.cookieHeader()) != null }
        type("验证码", "abcd")
        tap("注册")
        toasted("验证码错误")
        until("captcha reloaded") { LegacyApiServer.captchaCode(activity.api.cookieHeader()) != null }
        type("验证码", LegacyApiServer.captchaCode(activity.api.cookieHeader())!!)
        tap("注册")
        toasted("注册成功")
        assertEquals(email, activity.accountInput.text.toString())
        LegacyApiServer.grantBalance(email, 1250)
        tap("账户"); tap("充值记录")
        until("bills") { screenHas("+12.50") }
        tap("线路"); tap("刷新")
        until("balance") { screenHas("线路账号 $email · 余额 12.50") }
        tap("账户")
        type("原密码", "reg-pass"); type("新密码", "reg-pass2")
        tap("修改密码")
        toasted("密码已修改，请重新登录")
        assertFalse(activity.api.hasCookie())
        signIn(email, "reg-pass2")
    }

    @Test
    fun requestReplaceSwitchUpdateAndProbeLines() {
        signIn("liner@example.com", "liner-pass")
        tap("线路"); tap("按小时申请")
        toasted("余额不足")
        LegacyApiServer.grantBalance("liner@example.com", 2000)
        tap("按小时申请")
        toasted("申请成功")
        tap("包月 \$9.99")
        toasted("包月开通成功")
        until("two lines") { activity.myLines.size == 2 }
        val (hourly, monthly) = activity.myLines
        tap("更换服务器")
        tap("确认更换")
        toasted("已更换到 日本 01")
        until("moved") { activity.myLines.first { it.id == hourly.id }.sharedServerId == 2 }
        // The hourly line is now on a server without the backup protocol; the monthly one has it.
        tap("备用协议", 0)
        toasted("这条线路暂未开通备用协议")
        tap("备用协议", 1)
        toasted("已切换到备用协议")
        assertEquals("backup", activity.linePreferredProtocol(monthly.id))
        tap("更新配置", 1)
        until("config updated") { screenHas("连接配置已更新") }
        tap("知道了")
        val profile = ProfileManager.getProfile(activity.prefs.getLong("line_profile_${monthly.id}", 0))!!
        assertEquals(profile.id, DataStore.selectedProxy)
        assertTrue(profile.requireBean() is HysteriaBean)
        tap("测速")
        until("probed") { !activity.probingActive && activity.serverAvailabilityMs.size == 3 }
        assertTrue(activity.lineLatencyMs.values.toString(), activity.lineLatencyMs.values.all { it > 0 } && activity.lineLatencyMs.size == 2)
        val reports = LegacyApiServer.reports.filter { it.getString("account") == "liner@example.com" }
        assertEquals(listOf("line", "line", "server", "server", "server"), reports.map { it.getString("kind") }.sorted())
        assertTrue(reports.all { it.getBoolean("is_ok") })
    }

    @Test
    fun connectLineThenFollowItsServerMigration() {
        signIn("mover@example.com", "mover-pass")
        LegacyApiServer.grantBalance("mover@example.com", 100)
        tap("线路"); tap("按小时申请")
        until("line") { activity.myLines.size == 1 }
        val line = activity.myLines[0]
        val applied = "server_sync_applied:mover@example.com:${line.id}"
        tap("连接")
        until("connected") { activity.connectionState == FunmegoConnectionState.CONNECTED && binder.state == BaseService.State.Connected.ordinal }
        assertEquals(StubNodes.port("hk"), activity.runningConfigProof()!!.port)
        until("manual connection recorded") { activity.prefs.getString(applied, null) == "1:1" }
        LegacyApiServer.migrate(1, "jp")
        tap("刷新")
        until("migrated") { activity.prefs.getString(applied, null) == "1:2" }
        assertTrue(screenHas("服务器已更新，连接已恢复"))
        assertEquals(StubNodes.port("jp"), activity.runningConfigProof()!!.port)
        assertTrue(activity.runningConfigProof()!!.connected)
    }
}
