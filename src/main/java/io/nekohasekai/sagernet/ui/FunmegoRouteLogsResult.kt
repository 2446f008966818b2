/*
 * Pairs the current connections with the domains of enabled manual routing rules, capturing any
 * failure in the Result.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.SagerDatabase

internal fun FunmegoActivity.funmegoRouteLogsResult(): Result<Pair<List<FunmegoActivity.RouteLogRow>, Set<String>>> {
    return runCatching {
        val conns = fetchClashConnections()
        val manualDomains = SagerDatabase.rulesDao.allRules()
            .filter { it.enabled && it.name.startsWith("手动分流:") }
            .flatMap { it.domains.lines() }
            .toSet()
        conns to manualDomains
    }
}
