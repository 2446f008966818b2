/*
 * Sets the line to CONNECTING with a reconnecting status message.
 */
package io.nekohasekai.sagernet.ui

private fun FunmegoActivity.markReconnecting(line: FunmegoLine) = updateConnectionState(
    FunmegoConnectionState.CONNECTING,
    line.id,
    "正在重新连接...",
)
