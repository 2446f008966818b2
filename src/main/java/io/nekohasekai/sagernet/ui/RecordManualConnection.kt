/*
 * Marks a migration target as connected after a manual reconnect, but only when the tunnel works,
 * the intent, account and line are still current, and the running configuration matches.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.bg.RunningConfigProof

internal fun FunmegoActivity.recordManualConnection(
    works: Boolean,
    token: Long,
    target: ServerMigrationTarget,
    pending: FunmegoActivity.PendingManualRevision,
) {
    if (!works ||
        !connectionIntent.matches(token) ||
        currentAccount() != target.account ||
        connectionLineId != target.lineId
    ) {
        return
    }
    val runningProof: RunningConfigProof =
        runningConfigProof()
            ?: return
    // The proof must match both the expected configuration and the generation recorded before the
    // restart.
    if (!runningProof.matches(pending.expected, pending.previousGeneration)) return
    migrationState.connected(target)
    migrationTrace(
        "手动连接已确认 #${target.lineId} · 版本 " +
            "${target.revision} · 核心 ${pending.expected.host}",
    )
}
