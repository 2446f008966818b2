/*
 * Saves the rules on the IO dispatcher and then reconnects, opens the route log panel and
 * confirms; any exception only shows a toast.
 */
package io.nekohasekai.sagernet.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FunmegoActivity.applyManualRules(proxy: Boolean, domains: List<String>) {
    try {
        withContext(Dispatchers.IO) {
            saveManualRules(proxy, domains)
        }
        newService.reconnectForRules()
        openToolPanel("routelog")
        toast("规则已保存")
    } catch (error: Exception) {
        toast(error.message ?: "保存失败")
    }
}
