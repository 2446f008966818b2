/*
 * Runs FunmegoNewService's login alone, on a bare ComponentActivity with a host whose callbacks do
 * nothing, except that the legacy login returns a fixed balance text. The test pumps the main
 * looper until the service is idle and holds that balance. It then checks that the server token,
 * its stored copy and the account name stay separate from the legacy balance.
 */
package io.nekohasekai.sagernet.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import io.nekohasekai.sagernet.stubs.StubNetworkShadow
import io.nekohasekai.sagernet.stubs.StubServers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FunmegoNewServiceTest {
    private val host = object : FunmegoNewService.Host {
        // Like NewServiceHost, the legacy login answers a balance text.
        override suspend fun legacyLogin(email: String, password: String) = "¥9.99"
        override suspend fun connect(response: JSONObject, token: String, node: String, protocol: String) = Unit
        override fun disconnect() = Unit
        override fun diagnosticsChanged() = Unit
        override fun showPage(page: String) = Unit
        override fun account(email: String, balance: String) = Unit
        override fun signedOut(message: String) = Unit
        override fun connected() = false
        override fun connecting() = false
    }

    @Test
    fun loginKeepsTheServerTokenAndTheLegacyBalanceApart() {
        StubServers.start()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        StubNetworkShadow.online(activity)
        val service = FunmegoNewService(activity, host)
        // The leading space and the capitals are dropped, since the notification account below is
        // the trimmed, lowercased address.
        service.login(" Second@Example.com", "second-pass")
        // Polls for up to 15 seconds, running queued main-looper work between short real sleeps so
        // background requests can answer.
        val deadline = System.currentTimeMillis() + 15_000
        while ((service.busy() || service.legacyBalance != "¥9.99") && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        assertEquals("登录成功", service.message)
        assertEquals("¥9.99", service.legacyBalance)
        // The token must be a real value and not the balance text, so the two results are not
        // mixed up.
        assertTrue(service.token.isNotBlank() && service.token != "¥9.99")
        // The token is also saved under "token" in the service's preferences.
        assertEquals(service.token, service.prefs.getString("token", ""))
        assertEquals("second@example.com", service.notificationAccount())
        // The state call made with that token went through.
        assertTrue(service.currentBalance().startsWith("$"))
    }
}
