/*
 * Checks FunmegoActivity.saveManualRules against the rules database. Manual rules are named by a
 * prefix plus their domain. Saving a list drops the manual rule missing from it, keeps listed ones
 * at their order, adds new ones ahead of all others and leaves other rules alone.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.RuleEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SaveManualRulesTest {

    @Test
    fun savingMakesTheTargetsManualRulesMatchTheListAndPutsNewOnesFirst() {
        val dao = SagerDatabase.rulesDao
        dao.createRule(RuleEntity(name = "geo", userOrder = 3, enabled = true, domains = "geosite:cn", outbound = -1))
        dao.createRule(RuleEntity(name = "手动分流:old.example", userOrder = 5, domains = "old.example"))
        dao.createRule(RuleEntity(name = "手动分流:keep.example", userOrder = 6, domains = "keep.example"))
        dao.createRule(RuleEntity(name = "手动分流:moved.example", userOrder = 7, domains = "moved.example", outbound = -1))
        // get() without setup: only the activity's save and load methods are used, not its screen.
        val activity = Robolectric.buildActivity(FunmegoActivity::class.java).get()
        runBlocking { activity.saveManualRules(true, listOf("keep.example", "new.example", "moved.example")) }
        // The old.example rule is gone, and new.example gets order 2, below the lowest order 3, so
        // it sorts first. keep and moved stay at 6 and 7 while moved's outbound goes from -1 to 0,
        // and geo, which is not a manual rule, is untouched.
        assertEquals(
            listOf("手动分流:new.example 2 0", "geo 3 -1", "手动分流:keep.example 6 0", "手动分流:moved.example 7 0"),
            dao.allRules().map { "${it.name} ${it.userOrder} ${it.outbound}" },
        )
        // Every rule ends enabled, the manual ones included.
        assertEquals(true, dao.allRules().all { it.enabled })
        // Loading gives exactly the three saved domains, compared sorted because their loaded
        // order is not checked.
        assertEquals(listOf("keep.example", "moved.example", "new.example"), runBlocking { activity.loadManualRules(true) }.map { it.domains }.sorted())
    }
}
