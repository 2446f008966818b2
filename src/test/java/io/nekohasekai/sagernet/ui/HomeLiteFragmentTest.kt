/*
 * Drives the lite home screen end to end under Robolectric against the stub panel. It sets up a
 * granted plan, a signed-in account, a free local port and a real ProxyService instance bound in
 * place of the system's. One test walks the mode picker, connect and disconnect, and a line switch
 * made from the group page while connected. It then opens the renew, announcement and support
 * links, and finally leaves home while a profile update is in flight. Robolectric only records
 * service starts, so each start intent is handed to service.onStartCommand by hand before waiting
 * on the UI.
 */
package io.nekohasekai.sagernet.ui

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.auth.PurchaseWebViewActivity
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.ProxyService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.LiteProxyMode
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.stubs.PanelServer
import io.nekohasekai.sagernet.stubs.grantPlan
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeLiteFragmentTest {

    @Test
    fun homeShowsPlanAndLineSwitchesModeConnectsAndOpensItsPages() {
        PanelServer.grantPlan("user@example.com", "Pro")
        signIn("user@example.com")
        // Binding port 0 lets the system pick a free port, and use closes the socket at once so
        // the proxy can take that port later.
        DataStore.mixedPort = ServerSocket(0).use { it.localPort }
        // The system's part: the service MainActivity binds to and starts.
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(ProxyService::class.java).create().get()
        // Robolectric binds no real services, so this hands any bind to ProxyService the binder of
        // the instance built above, which is what MainActivity then talks to.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, ProxyService::class.java), service.onBind(Intent())
        )
        val main = startMain()
        waitFor { "当前套餐：Pro" in main.texts }
        assertTrue(main.texts.containsAll(listOf("hk-Pro", "智能分流", "未连接", "连接")))

        main.click("智能分流")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        assertEquals(LiteProxyMode.GLOBAL, DataStore.liteProxyMode)
        assertTrue("全局模式" in main.texts)

        main.click("连接")
        // The click only records a start intent, and delivering it here with start id 1 is what
        // actually starts the service.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
        waitFor { "已连接" in main.texts && "断开连接" in main.texts }
        assertEquals(BaseService.State.Connected, DataStore.serviceState)

        // Another line while connected: once confirmed, the service restarts on it.
        main.displayFragmentWithId(R.id.nav_group)
        waitFor { "游戏加速" in main.texts }
        main.click("游戏加速")
        // Clears earlier starts so that the wait below sees only the restart caused by confirming
        // the switch.
        shadowOf(app).clearStartedServices()
        main.click("jp-Pro")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { shadowOf(app).peekNextStartedService() != null }
        // Start id 2, since this is the service's second start command.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        main.displayFragmentWithId(R.id.nav_configuration)
        waitFor { "已连接" in main.texts && "jp-Pro" in main.texts }
        // Checks that the running service itself, not only the screen, now uses the new line.
        assertEquals("jp-Pro", service.data.profile!!.displayName())
        main.click("断开连接")
        waitFor { "未连接" in main.texts }

        main.click("续费")
        assertEquals(PurchaseWebViewActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        val menu = main.findViewById<Toolbar>(R.id.toolbar).menu
        menu.performIdentifierAction(R.id.action_lite_announcement, 0)
        assertEquals(AnnouncementActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        menu.performIdentifierAction(R.id.action_lite_support, 0)
        assertEquals("https://panel.example/#/ticket", shadowOf(main).nextStartedActivity.getStringExtra("target_url"))
        // A line change already queued for home when the user leaves it reaches no stale view.
        shadowOf(Looper.getMainLooper()).idle()
        // The update is posted from an IO thread so that it reaches the main looper while home is
        // still shown.
        val queued = CoroutineScope(Dispatchers.IO).async { ProfileManager.postUpdate(DataStore.selectedProxy, true) }
        // The looper was drained just before, so it stops being idle once the update has posted
        // work to it.
        while (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(5)
        menu.performIdentifierAction(R.id.action_lite_my, 0)
        // Runs the switch away from home now, so the queued work is only handled after home's view
        // is gone.
        main.supportFragmentManager.executePendingTransactions()
        waitFor { queued.isCompleted }
        runBlocking { queued.await() }
        // The queued work runs inside waitFor, so reaching the account page without an exception
        // is the pass condition.
        waitFor { "user@example.com" in main.texts }
    }
}
