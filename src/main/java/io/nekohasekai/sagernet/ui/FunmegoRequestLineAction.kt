/*
 * Requests a line in the background, refreshes data, picks a user message, then reports it on the
 * main thread.
 */
package io.nekohasekai.sagernet.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FunmegoActivity.funmegoRequestLineAction(
    billingMode: String,
    line: FunmegoLine,
    onDone: () -> Unit
) {
    // Errors from the request or the refresh are captured, so onDone still runs on the main
    // thread.
    val result = runCatching {
        val monthlyMode = billingMode == "monthly"
        // Keeping the current line only applies outside monthly billing
        val keepCurrent = !monthlyMode && prefs.getBoolean("keep_one_line", false)
        val response = api.requestLine(line.id, keepCurrent, billingMode)
        refreshDataInternal()
        val baseMessage = response.optString("message", "")
        // Monthly and keep-current requests prefer the server's message, while a plain request
        // always shows the fixed success text.
        if (monthlyMode) {
            baseMessage.ifBlank { "包月开通成功，请在我的线路中点击连接" }
        } else if (keepCurrent) {
            baseMessage.ifBlank { "申请成功，请在我的线路中点击连接" }
        } else {
            "申请成功，请在我的线路中点击连接"
        }
    }
    withContext(Dispatchers.Main) {
        funmegoRequestLineResult(onDone, result)
    }
}
