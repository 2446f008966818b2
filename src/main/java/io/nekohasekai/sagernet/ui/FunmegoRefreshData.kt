/*
 * Refreshes account data, then passes the saved account and current balance to the UI on the main
 * thread.
 */
package io.nekohasekai.sagernet.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FunmegoActivity.funmegoRefreshData() {
    // Any failure in this block is silently discarded.
    runCatching {
        refreshDataInternal()
        val account = currentAccount()
        val balance = api.balanceText()
        withContext(Dispatchers.Main) {
            refreshDataUi(account, balance)
        }
    }
}
