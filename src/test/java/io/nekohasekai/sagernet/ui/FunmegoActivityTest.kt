package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.ProxyService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.stubs.NewServiceServer
import io.nekohasekai.sagernet.stubs.StubNetworkShadow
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FunmegoActivityTest {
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

    /**
     * Runs the main looper at about the pace of the clock until [done], doing the system's and the user's part:
     * ProxyService starts when asked, and the VPN permission is granted.
     */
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
    private fun screenHas(text: String) = texts().any { text in it }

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
}
