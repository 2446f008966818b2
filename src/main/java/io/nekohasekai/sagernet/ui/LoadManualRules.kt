/*
 * Reads every stored rule and keeps only the manual rules whose outbound matches the requested
 * list: 0 for proxy, -1 for direct.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.RuleEntity
import io.nekohasekai.sagernet.database.SagerDatabase

internal suspend fun FunmegoActivity.loadManualRules(proxy: Boolean): List<RuleEntity> {
    return SagerDatabase.rulesDao.allRules().filter {
        it.name.startsWith("手动分流:") && it.outbound == if (proxy) 0L else -1L
    }
}
