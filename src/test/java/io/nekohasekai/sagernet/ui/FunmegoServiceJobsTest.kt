package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.Spinner
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.fmt.hysteria.HysteriaBean
import io.nekohasekai.sagernet.stubs.NewServiceServer
import io.nekohasekai.sagernet.stubs.StubNodes
import io.nekohasekai.sagernet.stubs.UpdateServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

/** The new-service jobs beyond sign in, buying and connecting, and the app update, driven on FunmegoActivity against the stubs. */
@RunWith(RobolectricTestRunner::class)
class FunmegoServiceJobsTest {
    private lateinit var run: FunmegoRun
    private val activity get() = run.activity

    @Before
    fun start() {
        run = startFunmego()
    }

    @After
    fun stop() {
        StubNodes.names.forEach(StubNodes::start)
        UpdateServer.funmegoVersion = io.nekohasekai.sagernet.BuildConfig.VERSION_NAME
        run.stop()
    }

    private fun connectedAs(email: String) {
        NewServiceServer.grantBalance(email, 5_000_000)
        run.signIn(email)
        run.buyAndConnect()
    }

    private fun toasted(text: String) = run.until(text) { ShadowToast.getTextOfLatestToast() == text }
    private fun generation() = activity.runningConfigProof()!!.generation

    @Test
    fun stopBillingDisconnectsAndRevokesThePlan() {
        connectedAs("stopper@example.com")
        activity.tap("停止计费")
        activity.tap("停止计费")
        run.until("stopped") { activity.screenHas("已停止计费，授权已撤销") && run.binder.state == BaseService.State.Stopped.ordinal }
        assertEquals(FunmegoConnectionState.IDLE, activity.connectionState)
        assertTrue(activity.screenHas("点击开通"))
    }

    @Test
    fun latencyTestSkipsAnOfflineNodeAndPickingANodeReconnectsThere() {
        connectedAs("picker@example.com")
        StubNodes.stop("sg")
        activity.tap("线路选择")
        run.until("offline shown") { activity.screenHas("离线") }
        activity.tap("测速(访问真实Google)")
        run.until("tested") { activity.texts().count { it.endsWith(" ms") } == 2 && activity.screenHas("测速(访问真实Google)") }
        val before = generation()
        val other = if (activity.newService.node == "jp") "HK" else "JP"
        activity.tap(other)
        run.until("reconnected") { run.connected() && generation() != before && !activity.newService.busy() }
        assertEquals(other.lowercase(), activity.newService.node)
        assertEquals(StubNodes.port(other.lowercase()), activity.runningConfigProof()!!.port)
    }

    @Test
    fun sniAndProtocolChoicesAreSavedAndReconnect() {
        connectedAs("tuner@example.com")
        var before = generation()
        activity.tap("连接设置")
        run.until("options") { activity.shown().any { it is Spinner } }
        activity.shown().filterIsInstance<Spinner>().single().setSelection(1)
        run.until("sni saved") { activity.screenHas("设置已保存并重连") && run.connected() && generation() != before }
        activity.tap("连接设置")
        run.until("options again") { activity.shown().any { it is Spinner } }
        assertEquals(1, activity.shown().filterIsInstance<Spinner>().single().selectedItemPosition)
        before = generation()
        activity.tap("Hysteria2")
        run.until("hysteria2") { run.connected() && generation() != before && !activity.newService.busy() }
        assertEquals("hysteria2", activity.newService.protocol)
        assertTrue(ProfileManager.getProfile(DataStore.selectedProxy)!!.requireBean() is HysteriaBean)
    }

    @Test
    fun repairKeepsAWorkingConnectionAndOtherwiseConnectsAnotherNode() {
        connectedAs("repairer@example.com")
        activity.tap("不能上网？点击修复")
        run.until("checked") { activity.screenHas("当前连接可正常访问Google，无需切换") }
        activity.tap("连接或断开")
        run.until("disconnected") { run.binder.state == BaseService.State.Stopped.ordinal && !activity.newService.busy() }
        val dead = activity.newService.node
        StubNodes.stop(dead)
        activity.tap("不能上网？点击修复")
        run.until("repaired") { activity.screenHas("修复成功，已通过Google实际访问验证") && run.connected() }
        assertNotEquals(dead, activity.newService.node)
    }

    @Test
    fun diagnosticsReportIsBuiltSavedToAFileAndUploaded() {
        run.signIn("reporter@example.com")
        activity.tap("诊断")
        activity.tap("生成报告")
        run.until("built") { activity.screenHas("FunMeGo Android") }
        assertEquals(1, activity.newService.localReports().size)
        activity.tap("保存到文件")
        run.until("file asked for") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val uri = Uri.parse("content://documents/report.txt")
        val file = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(uri, file)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        toasted("诊断日志已保存")
        assertEquals(activity.newService.localReportText(), file.toString(Charsets.UTF_8))
        activity.tap("上报")
        run.until("uploaded") { activity.screenHas("诊断日志已上报，编号：R") }
    }

    @Test
    fun copiesTheSubscriptionLink() {
        run.signIn("copier@example.com")
        activity.tap("账户")
        activity.tap("复制订阅链接")
        run.until("copied") { activity.screenHas("订阅链接已复制") }
        val clip = (activity.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.startsWith("https://root.example/new-service/sub/"))
    }

    @Test
    fun customRootIsRefusedWithoutTheServiceThenSavedAndSignsOut() {
        run.signIn("rooter@example.com")
        activity.tap("账户")
        val input = activity.shown().filterIsInstance<EditText>().first { it.hint == "自定义服务域名" }
        input.setText("mirror.example")
        activity.tap("保存域名")
        toasted("服务暂不可用")
        assertTrue(activity.newService.loggedIn)
        input.setText("root.example/")
        activity.tap("保存域名")
        toasted("域名已保存，请重新登录")
        assertFalse(activity.newService.loggedIn)
        assertEquals("home", activity.proPageKey)
        assertEquals("https://root.example", activity.getSharedPreferences("funmego-domain-continuity", 0).getString("manual_root", null))
    }

    /** The stub serves this build under the newer version: it cannot carry the original signature, so it is refused. */
    @Test
    fun updateCheckOffersANewerVersionAndRefusesItsPackage() {
        run.until("start-up check done") { !activity.updateChecking }
        UpdateServer.funmegoVersion = "2.1.99"
        activity.tap("账户")
        activity.tap("检查更新")
        run.until("found") { activity.screenHas("发现新版本 2.1.99") && activity.screenHas("有新版本") }
        activity.tap("下载更新")
        toasted("下载失败：安装包校验失败")
        assertNull(activity.downloadedApkPath)
    }
}
