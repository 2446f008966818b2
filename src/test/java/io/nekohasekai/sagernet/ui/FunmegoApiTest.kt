package io.nekohasekai.sagernet.ui

import android.content.Context
import android.graphics.BitmapFactory
import io.nekohasekai.sagernet.stubs.LegacyApiServer
import io.nekohasekai.sagernet.stubs.StubNodes
import io.nekohasekai.sagernet.stubs.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FunmegoApiTest {
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("funmego", Context.MODE_PRIVATE)

    @Before
    fun start() = StubServers.start()

    private fun failure(block: () -> Any) = runCatching(block).exceptionOrNull()

    @Test
    fun registerNeedsTheCaptchaAndKeepsTheSession() {
        val api = FunmegoApi(prefs)
        val image = api.captchaImage()
        assertNotNull(BitmapFactory.decodeByteArray(image, 0, image.size))
        assertEquals("验证码错误", failure { api.register("new@example.com", "new-pass", "abcd", "") }?.message)
        assertFalse(api.hasCookie())
        api.captchaImage()
        api.register("new@example.com", "new-pass", LegacyApiServer.captchaCode(api.cookieHeader())!!, "")
        assertTrue(api.hasCookie())
        // The saved cookie header alone signs a new client in.
        prefs.edit().putString("cookie_header", api.cookieHeader()).commit()
        assertEquals("0.00", FunmegoApi(prefs).balanceText())
    }

    @Test
    fun loginBalanceAndBills() {
        val api = FunmegoApi(prefs)
        assertEquals("账号或密码错误", failure { api.login("user@example.com", "wrong") }?.message)
        assertTrue(failure { api.balanceText() } is FunmegoAuthException)
        api.login("user@example.com", "user-pass")
        LegacyApiServer.grantBalance("user@example.com", 1250)
        assertEquals("12.50", api.balanceText())
        val bill = api.billingRecords().getJSONObject(0)
        assertEquals("12.50", bill.getString("amount"))
    }

    @Test
    fun requestLineChargesTheBalance() {
        val api = FunmegoApi(prefs)
        api.login("second@example.com", "second-pass")
        val server = FunmegoLine.fromJson(api.servers().getJSONArray("records").getJSONObject(0), false)
        assertTrue(failure { api.requestLine(server.id, false, "hourly") }!!.message!!.contains("余额不足"))
        LegacyApiServer.grantBalance("second@example.com", 100)
        api.requestLine(server.id, false, "hourly")
        assertEquals("0.95", api.balanceText())
        val line = FunmegoLine.fromJson(api.ownedLines().getJSONArray("records").getJSONObject(0), true)
        assertEquals(server.sharedServerId, line.sharedServerId)
        assertEquals(StubNodes.port("hk"), FunmegoDiagnostics.parseEndpoint(api.lineConfig(line.id))!!.port)
        // Replacing the server gives the line a new revision.
        val target = api.replaceOptions(line.id).getJSONArray("servers").getJSONObject(0).getInt("id")
        api.replaceLine(line.id, target)
        val moved = FunmegoLine.fromJson(api.ownedLines().getJSONArray("records").getJSONObject(0), true)
        assertEquals(target, moved.sharedServerId)
        assertEquals(line.serverRevision!! + 1, moved.serverRevision)
        assertFalse(api.replaceOptions(line.id).getBoolean("can_replace"))
    }

    @Test
    fun passwordChangeEndsTheSession() {
        val api = FunmegoApi(prefs)
        api.login("admin@example.com", "admin-pass")
        assertEquals("原密码错误", failure { api.changePassword("wrong", "admin-pass2") }?.message)
        api.changePassword("admin-pass", "admin-pass2")
        assertTrue(failure { api.balanceText() } is FunmegoAuthException)
        assertFalse(api.hasCookie())
        api.login("admin@example.com", "admin-pass2")
    }
}
