/*
 * Checks the lite line picker against the stub panel and stub nodes. It covers the category
 * counts, choosing a line, a speed test with one node stopped, and a subscription update after the
 * plan changes.
 */
package io.nekohasekai.sagernet.ui

import androidx.appcompat.widget.Toolbar
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.stubs.PanelServer
import io.nekohasekai.sagernet.stubs.StubNodes
import io.nekohasekai.sagernet.stubs.grantPlan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp") // all six categories on screen
class NodeSelectLiteFragmentTest {

    @Test
    fun linesByCategoryArePickedSpeedTestedAndUpdated() {
        PanelServer.grantPlan("user@example.com", "Pro")
        signIn("user@example.com")
        val main = startMain()
        main.displayFragmentWithId(R.id.nav_group)
        waitFor { "全部节点" in main.texts }
        // One node per protocol: hysteria 2 is for games, VLESS is safe, Trojan is stable.
        assertTrue(main.texts.containsAll(listOf("游戏加速", "安全隐私", "稳定线路", "3 个节点", "1 个节点", "0 个节点")))

        main.click("全部节点")
        main.click("jp-Pro")
        val jp = SagerDatabase.proxyDao.getAll().single { it.displayName() == "jp-Pro" }
        // Clicking a line stores its database id as the selected proxy.
        assertEquals(jp.id, DataStore.selectedProxy)

        val menu = main.findViewById<Toolbar>(R.id.toolbar).menu
        // Stopping sg makes its line fail the speed test, and the finally restarts it even if the
        // wait times out.
        StubNodes.stop("sg")
        try {
            menu.performIdentifierAction(R.id.action_lite_speed_test, 0)
            waitFor { "测速完成" in main.texts }
        } finally {
            StubNodes.start("sg")
        }
        val delays = SagerDatabase.proxyDao.getAll().associate { it.displayName() to it.status }
        // The two reachable lines end with status 1 and the stopped one with 3, as the speed test
        // stores them.
        assertEquals(mapOf("hk-Pro" to 1, "jp-Pro" to 1, "sg-Pro" to 3), delays)
        // Two delays in ms and one unavailable label match the two reachable nodes and the stopped
        // one.
        assertTrue("不可用" in main.texts && main.texts.count { it.endsWith(" ms") } == 2)

        // The new plan renames the subscribed lines, so hk-Max showing up proves that the update
        // re-imported them.
        PanelServer.grantPlan("user@example.com", "Max")
        menu.performIdentifierAction(R.id.action_lite_update_subscription, 0)
        waitFor { "hk-Max" in main.texts }
    }
}
