/*
 * Saves a per-host routing override as a rule, either proxy or direct, then asks the service to
 * reconnect so the rule applies and shows a toast. The rule is found by its exact name, so each
 * host keeps one rule that later calls rewrite in place.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.RuleEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.Logs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ManualOverrideSave(
    private val activity: FunmegoActivity,
    private val host: String,
    private val wantProxy: Boolean,
) {
    suspend fun execute() {
        val name = "手动分流:$host"
        val outbound = if (wantProxy) 0L else -1L
        runCatching {
            val rules = SagerDatabase.rulesDao.allRules()
            val existing = rules.firstOrNull { it.name == name }
            if (existing != null) {
                // 复用：直接改出站，更新规则。
                existing.outbound = outbound
                existing.enabled = true
                SagerDatabase.rulesDao.updateRule(existing)
            } else {
                // A new rule gets a userOrder below every existing one: orders 3 and 5 give 2, and
                // with no rules the result is 0.
                val minOrder = (rules.minOfOrNull { it.userOrder } ?: 1L) - 1L
                SagerDatabase.rulesDao.createRule(
                    RuleEntity(
                        name = name,
                        domains = host,
                        outbound = outbound,
                        userOrder = minOrder,
                        enabled = true,
                    ),
                )
            }
        }.onFailure {
            // Nothing was saved: the failure is shown and there is nothing to reconnect for.
            Logs.w("applyManualOverride failed: ${it.message}")
            withContext(Dispatchers.Main) { activity.toast(it.message ?: "保存失败") }
            return
        }
        withContext(Dispatchers.Main) {
            activity.newService.reconnectForRules()
            activity.toast("已将 $host 设为${if (wantProxy) "代理" else "直连"}")
        }
    }
}
