/*
 * Rebuilds toolContent from a recharge-bill fetch result, showing one row per bill, an empty-state
 * card, or the error message.
 */
package io.nekohasekai.sagernet.ui

import org.json.JSONArray

fun FunmegoActivity.renderRechargeBills(result: Result<JSONArray>) {
    toolContent.removeAllViews()
    result.onSuccess { bills ->
        if (bills.length() == 0) toolContent.addView(emptyCard("暂无充值记录"))
        for (index in 0 until bills.length()) {
            // Entries that aren't JSON objects are silently skipped.
            bills.optJSONObject(index)?.let { bill -> toolContent.addView(billRow(bill, true)) }
        }
    }
    result.exceptionOrNull()?.let { toolContent.addView(emptyCard(it.message ?: "加载失败")) }
}
