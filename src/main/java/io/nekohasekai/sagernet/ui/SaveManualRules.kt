/*
 * Makes the stored manual rules for one outbound target match the given domain list inside a
 * single database transaction. It works from one snapshot of all rules taken at the start,
 * deleting stale entries first and then updating or creating one rule per domain.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.RuleEntity
import io.nekohasekai.sagernet.database.SagerDatabase

internal suspend fun FunmegoActivity.saveManualRules(proxy: Boolean, domains: List<String>) {
    SagerDatabase.instance.runInTransaction {
        val rulesDao = SagerDatabase.rulesDao
        val rules = rulesDao.allRules()
        val target = if (proxy) 0L else -1L
        // A manual rule for this target survives only if its domains text equals one of the given
        // entries exactly.
        rules.filter {
            it.name.startsWith("手动分流:") &&
                it.outbound == target &&
                it.domains !in domains
        }.forEach { rulesDao.deleteRule(it) }

        domains.forEach { domain ->
            val existing = rules.firstOrNull { it.name == "手动分流:$domain" }
            if (existing != null) {
                existing.outbound = target
                existing.enabled = true
                rulesDao.updateRule(existing)
            } else {
                // New rules are placed before all existing ones
                rulesDao.createRule(
                    RuleEntity(
                        name = "手动分流:$domain",
                        userOrder = (rules.minOfOrNull { it.userOrder } ?: 1L) - 1L,
                        enabled = true,
                        domains = domain,
                        outbound = target,
                    )
                )
            }
        }
    }
}
