/*
 * Runs end-to-end tests of FunmegoActivity against the stub servers through FunmegoScreen. That
 * rule starts the activity with ProxyService bound before each test and stops the service after
 * it. Tests sign in, often buy flex time on a granted balance, and tap buttons by their label.
 * They then poll with run.until until the screen, the binder state or the running config proof
 * shows the expected outcome. A connection counts only when both the activity's connection state
 * and the service binder's state say connected.
 */
package io.nekohasekai.sagernet.ui

import android.content.ClipboardManager
import android.content.Context
import android.widget.EditText
import android.widget.Spinner
import io.nekohasekai.sagernet.BuildConfig
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.fmt.hysteria.HysteriaBean
import io.nekohasekai.sagernet.stubs.NewServiceServer
import io.nekohasekai.sagernet.stubs.StubNodes
import io.nekohasekai.sagernet.stubs.grantBalance
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class FunmegoActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The rule builds a fresh run before each test, and run and activity are getters, so they
     * always read the current test's run.
     */
    @get:Rule
    val screen = FunmegoScreen()
    private val run get() = screen.run
    private val activity get() = run.activity

    @After
    fun stop() {
        // Destroyed, the screen stops its lease watch, which would otherwise outlive the test.
        run.controller.pause().stop().destroy()
    }

    /**
     * Polls until the latest toast equals the text in full, not just contains it.
     */
    private fun toasted(text: String) = run.until("toast $text") { ShadowToast.getTextOfLatestToast() == text }
    /**
     * Picks a visible text field by its hint, checking a showing dialog's views first, and throws
     * if none is shown.
     */
    private fun field(hint: String) = activity.shown().first { it is EditText && it.hint == hint } as EditText

    /** Signs [name]@example.com in with balance granted and connects on bought flex time. */
    private fun connectAs(name: String) {
        // The balance is granted before sign-in, so the sign-in sync already shows it and the
        // purchase in buyAndConnect is not refused.
        NewServiceServer.grantBalance("$name@example.com", 5_000_000)
        run.signIn("$name@example.com")
        run.buyAndConnect()
    }

    @Test
    fun signInShowsTheAccountStateAndSignsOut() {
        run.signIn("user@example.com")
        assertTrue(activity.newService.loggedIn)
        activity.openToolPanel("account")
        run.tap("退出登录")
        run.until("signed out") { activity.accountInput.isShown }
        assertFalse(activity.newService.loggedIn)
    }

    @Test
    fun buyingTimeIsRefusedWithoutBalanceAndConnectsOnceGranted() {
        run.signIn("buyer@example.com")
        run.tap("连接或断开")
        run.tap("开通权益") // once the price has loaded
        // With no balance the purchase is refused on screen. The same button is tapped again once
        // the balance is granted.
        run.until("refused") { activity.screenHas("余额不足") }
        NewServiceServer.grantBalance("buyer@example.com", 5_000_000)
        run.tap("开通权益")
        run.until("bought and connected") { run.connected() }
        assertTrue(activity.runningConfigProof()!!.connected)
    }

    @Test
    fun connectsWithAMatchingProofAndDisconnects() {
        connectAs("rider")
        val first = activity.runningConfigProof()!!
        // The proof names the profile that the running config was built from, and it must be the
        // selected proxy.
        assertEquals(DataStore.selectedProxy, first.profileId)
        run.tap("连接或断开")
        run.until("disconnected") { activity.connectionState == FunmegoConnectionState.IDLE && run.binder.state == BaseService.State.Stopped.ordinal }
        run.tap("连接或断开")
        run.until("connected again") { run.connected() }
        // Reconnecting builds a new config, so the generation changes even though the profile
        // stays the same.
        assertNotEquals(first.generation, activity.runningConfigProof()!!.generation)
    }

    @Test
    fun stopBillingEndsTheEntitlementAndTheConnection() {
        connectAs("stopbill")
        // The second tap finds the same label again. Because shown() lists a showing dialog's
        // views first, a dialog's button wins over the screen's.
        run.tap("停止计费")
        run.tap("停止计费")
        run.until("stopped") { run.binder.state == BaseService.State.Stopped.ordinal && activity.screenHas("未开通") }
    }

    @Test
    fun diagnosticsAreBuiltSavedToAFileAndUploaded() {
        run.signIn("user@example.com")
        run.tap("诊断")
        run.tap("生成报告")
        run.until("report") { activity.newService.localReportText().isNotBlank() }
        val saved = ByteArrayOutputStream()
        // Robolectric's content resolver writes the saved document into this stream. run.until
        // answers the create-document request with savedDocument, so the save lands here.
        shadowOf(app.contentResolver).registerOutputStream(savedDocument, saved)
        run.tap("保存到文件")
        toasted("诊断日志已保存")
        // The file must hold exactly the report text, read back as UTF-8.
        assertEquals(activity.newService.localReportText(), saved.toString("UTF-8"))
        run.tap("上报")
        run.until("uploaded") { activity.screenHas("诊断日志已上报，编号") }
    }

    @Test
    fun theSubscriptionLinkIsCopied() {
        run.signIn("user@example.com")
        run.tap("账户")
        run.tap("复制订阅链接")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        // Only the fixed prefix of the link is checked, and the clip itself is the failure
        // message.
        assertTrue(clip.toString(), clip.startsWith("https://root.example/new-service/sub/"))
    }

    @Test
    fun aCustomRootIsCheckedThenSavedAndAsksToSignInAgain() {
        run.signIn("user@example.com")
        run.tap("账户")
        // The first domain fails the service check and is not kept. The second one, with a
        // trailing slash, passes and signs the user out.
        field("自定义服务域名").setText("https://app.example")
        run.tap("保存域名")
        toasted("服务暂不可用")
        field("自定义服务域名").setText("https://root.example/")
        run.tap("保存域名")
        toasted("域名已保存，请重新登录")
        assertFalse(activity.newService.loggedIn)
        // The stored root loses its trailing slash.
        assertEquals("https://root.example", NewServiceDomains.root())
    }

    @Test
    fun theVersionChipChecksForAnUpdate() {
        // Waits for the check started at launch, so the tap starts a check of its own.
        run.until("start-up check") { !activity.updateChecking }
        run.tap("v${BuildConfig.VERSION_NAME}")
        run.until("checked") { activity.screenHas("当前已是最新版本 ${BuildConfig.VERSION_NAME}") }
    }

    @Test
    fun aNodeIsPickedAfterALatencyTest() {
        connectAs("nodepick")
        run.tap("线路选择")
        run.tap("测速(访问真实Google)")
        // Every stub node must show a latency ending in " ms" before a node is picked.
        run.until("latencies") { activity.texts().count { it.endsWith(" ms") } == StubNodes.names.size }
        run.tap("JP")
        // The running config's port must equal the JP stub node's port, which proves the switch.
        run.until("connected to JP") { run.connected() && activity.runningConfigProof()?.port == StubNodes.port("jp") }
    }

    @Test
    fun theSniAndThenTheProtocolAreSwitchedWithAReconnect() {
        connectAs("sniproto")
        val first = activity.runningConfigProof()!!
        run.tap("连接设置")
        run.until("SNI choices") { activity.shown().any { it is Spinner } }
        (activity.shown().first { it is Spinner } as Spinner).setSelection(1)
        // Choosing the second SNI entry must reconnect with a config whose fingerprint differs
        // from the first one.
        run.until("reconnected with the new SNI") { run.connected() && activity.runningConfigProof()!!.fingerprint != first.fingerprint }
        run.tap("连接设置")
        run.tap("Hysteria2")
        // The profile behind the running config must now hold a HysteriaBean.
        run.until("reconnected on Hysteria2") { run.connected() && ProfileManager.getProfile(activity.runningConfigProof()!!.profileId)!!.requireBean() is HysteriaBean }
    }
}
