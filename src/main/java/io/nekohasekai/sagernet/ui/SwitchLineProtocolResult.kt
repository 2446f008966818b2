/*
 * Handles the reply to a backup-protocol query for a line. It first clears the line's busy mark.
 * It flips the preferred protocol only when the reply reports one available; otherwise, or on
 * failure, it shows a toast and redraws.
 */
package io.nekohasekai.sagernet.ui

import kotlinx.coroutines.TimeoutCancellationException

import org.json.JSONObject

internal fun FunmegoActivity.switchLineProtocolResult(line: FunmegoLine, result: Result<JSONObject>) {
    busyLineIds.remove(line.id)
    result.onSuccess { data ->
        if (!data.optBoolean("available", false)) {
            toast("这条线路暂未开通备用协议")
            renderConnectionState()
            return@onSuccess
        }
        // A line on backup goes back to primary, and any other value goes to backup.
        val next = if (linePreferredProtocol(line.id) == "backup") "primary" else "backup"
        setLinePreferredProtocol(line.id, next)
        // A live connection on this line is dropped so the next connect uses the new protocol;
        // otherwise only the UI is redrawn.
        if (connectionLineId == line.id && connectionState != FunmegoConnectionState.IDLE) {
            disconnectForReconfig()
            toast(if (next == "backup") "已切换到备用协议并断开，请重新点击连接" else "已切换回主协议并断开，请重新点击连接")
        } else {
            toast(if (next == "backup") "已切换到备用协议" else "已切换回主协议")
            renderConnectionState()
        }
    }.onFailure { error ->
        toast(
            if (error is TimeoutCancellationException) "查询备用协议信息超时，请检查网络后重试"
            else error.message ?: "查询备用协议信息失败",
        )
        renderConnectionState()
    }
}
