/*
 * Tests the legacy account flows on FunmegoActivity against LegacyApiServer. These cover
 * registration with a captcha, bills and balance, password change, requesting, replacing and
 * probing lines, and following a server migration. Each test taps labels and polls with run.until.
 * Captcha codes, probe reports and migrations are read or set directly on the stub.
 */
package io.nekohasekai.sagernet.ui

import android.widget.EditText
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.fmt.hysteria.HysteriaBean
import io.nekohasekai.sagernet.stubs.LegacyApiServer
import io.nekohasekai.sagernet.stubs.StubNodes
import io.nekohasekai.sagernet.stubs.grantBalance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The legacy account and its lines, driven from FunmegoActivity's screen against LegacyApiServer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's height, so the server list below the lines gets room
class FunmegoLinesTest {
    @get:Rule
    val screen = FunmegoScreen()
    private val run get() = screen.run
    private val activity get() = run.activity

    /**
     * Sets the text of the visible field with this hint, and throws if none is shown.
     */
    private fun type(hint: String, text: String) = (activity.shown().first { it is EditText && it.hint == hint } as EditText).setText(text)
    /**
     * Here a toast only has to contain the text, so toasts that add detail still match.
     */
    private fun toasted(text: String) = run.until("toast $text") { ShadowToast.getTextOfLatestToast()?.contains(text) == true }

    @Test
    fun registerBillsBalanceAndPasswordChange() {
        // The nanoTime suffix gives each run a fresh address, so registration never meets an
        // existing account.
        val email = "reg${System.nanoTime()}@example.com"
        run.tap("注册")
        type("邮箱", email); type("密码", "reg-pass")
        // The stub keeps the captcha under the session cookie, and it exists once the form has
        // fetched one.
        run.until("captcha") { LegacyApiServer.captchaCode(activity.api.cookieHeader()) != null }
        type("验证码", "abcd")
        // A wrong code is refused and a new captcha is issued, so the code is read again before
        // the retry.
        run.tap("注册")
        toasted("验证码错误")
        run.until("captcha reloaded") { LegacyApiServer.captchaCode(activity.api.cookieHeader()) != null }
        type("验证码", LegacyApiServer.captchaCode(activity.api.cookieHeader())!!)
        run.tap("注册")
        toasted("注册成功")
        // After registering, the new address is put into the sign-in field.
        assertEquals(email, activity.accountInput.text.toString())
        // A grant of 1250 shows as "+12.50" in the bills and as balance 12.50, so amounts are
        // shown divided by 100.
        LegacyApiServer.grantBalance(email, 1250)
        run.tap("账户"); run.tap("充值记录")
        run.until("bills") { activity.screenHas("+12.50") }
        run.tap("线路"); run.tap("刷新")
        run.until("balance") { activity.screenHas("线路账号 $email · 余额 12.50") }
        run.tap("账户")
        type("原密码", "reg-pass"); type("新密码", "reg-pass2")
        run.tap("修改密码")
        toasted("密码已修改，请重新登录")
        // The password change drops the cookie. Signing in again uses newService = false, which
        // skips the wait for the new service's balance.
        assertFalse(activity.api.hasCookie())
        run.signIn(email, "reg-pass2", newService = false)
    }

    @Test
    fun requestReplaceSwitchUpdateAndProbeLines() {
        run.signIn("liner@example.com")
        run.tap("线路"); run.tap("按小时申请")
        // Without balance the hourly request is refused. The grant of 2000 then covers both an
        // hourly and a monthly line.
        toasted("余额不足")
        LegacyApiServer.grantBalance("liner@example.com", 2000)
        run.tap("按小时申请")
        toasted("申请成功")
        run.tap("包月 \$9.99")
        toasted("包月开通成功")
        run.until("two lines") { activity.myLines.size == 2 }
        // Taken in list order, with the hourly line first and the monthly line second.
        val (hourly, monthly) = activity.myLines
        run.tap("更换服务器")
        run.tap("确认更换")
        toasted("已更换到 日本 01")
        // Replacing moves the hourly line to shared server 2, which is the one named in the toast.
        run.until("moved") { activity.myLines.first { it.id == hourly.id }.sharedServerId == 2 }
        // The hourly line is now on a server without the backup protocol; the monthly one has it.
        run.tap("备用协议", 0)
        toasted("这条线路暂未开通备用协议")
        // Index 1 is the second enabled "备用协议" button, the monthly line's, whose server offers the
        // backup protocol.
        run.tap("备用协议", 1)
        toasted("已切换到备用协议")
        assertEquals("backup", activity.linePreferredProtocol(monthly.id))
        run.tap("更新配置", 1)
        run.until("config updated") { activity.screenHas("连接配置已更新") }
        run.tap("知道了")
        // Updating the config stores a profile id under "line_profile_" plus the line id. That
        // profile becomes the selected proxy and holds a HysteriaBean.
        val profile = ProfileManager.getProfile(activity.prefs.getLong("line_profile_${monthly.id}", 0))!!
        assertEquals(profile.id, DataStore.selectedProxy)
        assertTrue(profile.requireBean() is HysteriaBean)
        run.tap("测速")
        // Probing is done when it is no longer active and three servers have times. Both lines
        // must also have positive latencies.
        run.until("probed") { !activity.probingActive && activity.serverAvailabilityMs.size == 3 }
        assertTrue(activity.lineLatencyMs.values.toString(), activity.lineLatencyMs.values.all { it > 0 } && activity.lineLatencyMs.size == 2)
        // Each probe is reported to the stub, two for lines and three for servers, and all of them
        // are OK.
        val reports = LegacyApiServer.reports.filter { it.getString("account") == "liner@example.com" }
        assertEquals(listOf("line", "line", "server", "server", "server"), reports.map { it.getString("kind") }.sorted())
        assertTrue(reports.all { it.getBoolean("is_ok") })
    }

    @Test
    fun connectLineThenFollowItsServerMigration() {
        run.signIn("mover@example.com")
        LegacyApiServer.grantBalance("mover@example.com", 100)
        run.tap("线路"); run.tap("按小时申请")
        run.until("line") { activity.myLines.size == 1 }
        val line = activity.myLines[0]
        // This preference records the applied server sync for the line. It is seen as "1:1" after
        // the manual connect and as "1:2" after the stub migrates server 1 to jp.
        val applied = "server_sync_applied:mover@example.com:${line.id}"
        run.tap("连接")
        run.until("connected") { run.connected() }
        // A fresh line connects on the hk stub node.
        assertEquals(StubNodes.port("hk"), activity.runningConfigProof()!!.port)
        run.until("manual connection recorded") { activity.prefs.getString(applied, null) == "1:1" }
        LegacyApiServer.migrate(1, "jp")
        // The refresh picks up the migration and rebuilds the connection on the jp node's port.
        run.tap("刷新")
        run.until("migrated") { activity.prefs.getString(applied, null) == "1:2" }
        assertTrue(activity.screenHas("服务器已更新，连接已恢复"))
        assertEquals(StubNodes.port("jp"), activity.runningConfigProof()!!.port)
        assertTrue(activity.runningConfigProof()!!.connected)
    }
}
