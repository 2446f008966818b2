/*
 * Tests repair and the app update on FunmegoActivity against the stubs. Repair first finds the
 * connection working. After the current node is stopped, repair must connect on another node. The
 * update test sets a newer version on the update stub and expects the downloaded package to be
 * refused.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.BuildConfig
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.stubs.NewServiceServer
import io.nekohasekai.sagernet.stubs.StubNodes
import io.nekohasekai.sagernet.stubs.UpdateServer
import io.nekohasekai.sagernet.stubs.grantBalance
import org.junit.After
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Repair and the app update, driven on FunmegoActivity against the stubs (its other jobs are in FunmegoActivityTest). */
@RunWith(RobolectricTestRunner::class)
class FunmegoServiceJobsTest {
    @get:Rule
    val screen = FunmegoScreen()
    private val run get() = screen.run
    private val activity get() = run.activity

    /**
     * Puts back what these tests change on the shared stubs: every stub node runs again and the
     * update server serves this build's version.
     */
    @After
    fun stop() {
        StubNodes.names.forEach(StubNodes::start)
        UpdateServer.funmegoVersion = BuildConfig.VERSION_NAME
    }

    @Test
    fun repairKeepsAWorkingConnectionAndOtherwiseConnectsAnotherNode() {
        NewServiceServer.grantBalance("repairer@example.com", 5_000_000)
        run.signIn("repairer@example.com")
        run.buyAndConnect()
        activity.tap("不能上网？点击修复")
        run.until("checked") { activity.screenHas("当前连接可正常访问Google，无需切换") }
        activity.tap("连接或断开")
        // Waits until the service has stopped and the new service is idle, so the node read next
        // is settled.
        run.until("disconnected") { run.binder.state == BaseService.State.Stopped.ordinal && !activity.newService.busy() }
        val dead = activity.newService.node
        // Stopping the current node means the next repair cannot keep it.
        StubNodes.stop(dead)
        activity.tap("不能上网？点击修复")
        run.until("repaired") { activity.screenHas("修复成功，已通过Google实际访问验证") && run.connected() }
        // Repair must end on a different node.
        assertNotEquals(dead, activity.newService.node)
    }

    /** The stub serves this build under the newer version: it cannot carry the original signature, so it is refused. */
    @Test
    fun updateCheckOffersANewerVersionAndRefusesItsPackage() {
        // Lets the launch-time check finish, so the manual check does not overlap it.
        run.until("start-up check done") { !activity.updateChecking }
        UpdateServer.funmegoVersion = "2.1.99"
        activity.tap("账户")
        activity.tap("检查更新")
        run.until("found") { activity.screenHas("发现新版本 2.1.99") && activity.screenHas("有新版本") }
        activity.tap("下载更新")
        run.until("refused") { ShadowToast.getTextOfLatestToast() == "下载失败：安装包校验失败" }
        // A refused download leaves no stored package path.
        assertNull(activity.downloadedApkPath)
    }
}
