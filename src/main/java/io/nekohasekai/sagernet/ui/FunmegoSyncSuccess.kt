/*
 * Finalises a migration that passed its checks. It confirms the attempt is still current and
 * requires both a working connection and a matching running-config proof. It then clears the
 * switching line, marks the target connected, clears the error and shows the line as connected.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.bg.RunningConfigProof

internal class FunmegoSyncSuccess(
    private val activity: FunmegoActivity,
    private val token: Long,
    private val target: ServerMigrationTarget,
    private val works: Boolean,
    private val expected: RunningConfigProof,
    private val previous: String,
    private val line: FunmegoLine,
) {
    suspend fun run() {
        activity.requireConnectionIntent(token, target.account)
        // check throws IllegalStateException with this message if either condition fails, so none
        // of the state below is changed.
        check(works && activity.runningConfigProof()?.matches(expected, previous) == true) {
            "新连接联网检查未通过"
        }
        activity.switchingLineId = 0
        activity.migrationState.connected(target)
        activity.simpleError = ""
        activity.updateConnectionState(
            FunmegoConnectionState.CONNECTED,
            line.id,
            "服务器已更新，连接已恢复"
        )
        activity.migrationTrace(
            "换机成功 #${line.id} · 版本 ${line.serverRevision} · 核心 ${expected.host}"
        )
    }
}
