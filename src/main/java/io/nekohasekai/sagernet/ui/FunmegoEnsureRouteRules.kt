/*
 * Loads every routing rule from the rules DAO, keeps those whose enabled flag is false, sets them
 * to true in place and writes back only that subset.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.Logs

/**
 * Turns every disabled routing rule back on; failures are only logged.
 */
internal class FunmegoEnsureRouteRules {
    suspend fun run() {
        runCatching {
            ProfileManager.getRules()
            val disabled = SagerDatabase.rulesDao.allRules()
                .filter { !it.enabled }
            // The update call is skipped when no rule is disabled, so no empty write is made.
            if (disabled.isNotEmpty()) {
                SagerDatabase.rulesDao.updateRules(disabled.onEach { it.enabled = true })
            }
        }.onFailure { Logs.w("ensureRouteRules failed: ${it.message}") }
    }
}
