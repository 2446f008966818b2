/*
 * Restarts the tunnel for a migrated server and returns the running configuration's generation
 * from before the restart, or null when nothing was running.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.bg.RunningConfigProof

import kotlin.jvm.internal.Ref

internal fun FunmegoActivity.previousGenerationAfterSwitch(
    token: Long,
    target: ServerMigrationTarget,
    expected: RunningConfigProof,
    line: FunmegoLine,
    reloading: Ref.BooleanRef,
): String? {
    requireConnectionIntent(token, target.account)
    // This is read before launchTunnel, so it holds the old generation rather than the new one.
    val previousGeneration: String? = runningConfigProof()?.generation
    migrationTrace(
        "新配置就绪 ${expected.host}:${expected.port}，强制重建连接",
    )
    updateConnectionState(
        FunmegoConnectionState.CONNECTING,
        line.id,
        "服务器已更换，正在恢复连接...",
    )
    reloading.element = true
    launchTunnel(line.id)
    return previousGeneration
}
