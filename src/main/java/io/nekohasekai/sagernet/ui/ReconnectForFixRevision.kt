/*
 * Records a pending manual revision and then restarts the tunnel for the line, so that a later
 * check can confirm the expected configuration is running.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.bg.RunningConfigProof

internal fun FunmegoActivity.reconnectForFixRevision(
    token: Long,
    account: String,
    line: FunmegoLine,
    expected: RunningConfigProof,
) {
    requireConnectionIntent(token, account)
    preparingConnectionToken = null
    // It stores the generation from before the restart, which recordManualConnection later
    // compares against.
    pendingManualRevision =
        FunmegoActivity.PendingManualRevision(
            migrationTarget(line, account),
            token,
            expected,
            runningConfigProof()?.generation,
        )
    updateConnectionState(FunmegoConnectionState.CONNECTING, line.id, "正在重新连接...")
    launchTunnel(line.id)
}
