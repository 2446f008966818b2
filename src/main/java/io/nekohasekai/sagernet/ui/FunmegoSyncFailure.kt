/*
 * Reports a failed migration unless the failure no longer matters; a stale token, another account,
 * a finishing activity or plain cancellation returns silently. Otherwise it picks a message based
 * on whether the service is up and not reloading, traces the error type and host, and sets the
 * state.
 */
package io.nekohasekai.sagernet.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlin.jvm.internal.Ref

internal class FunmegoSyncFailure(
    private val activity: FunmegoActivity,
    private val token: Long,
    private val target: ServerMigrationTarget,
    private val error: Exception,
    private val reloading: Ref.BooleanRef,
    private val line: FunmegoLine,
) {
    suspend fun run() {
        if (!activity.connectionIntent.matches(token) ||
            activity.currentAccount() != target.account ||
            activity.isFinishing || activity.isDestroyed
        ) return
        // TimeoutCancellationException is a subclass of CancellationException, so this condition
        // ignores ordinary cancellation but still reports timeouts.
        if (error is CancellationException && error !is TimeoutCancellationException) return
        val running = activity.runningConfigProof()
        val serviceAlive = !reloading.element && activity.actualServiceConnected()
        val message = if (serviceAlive) {
            "新配置获取失败，旧连接继续使用；稍后会再检查一次，也可手动连接"
        } else {
            "服务器自动更新未完成，请手动连接或联系管理员"
        }
        activity.switchingLineId = 0
        activity.simpleError = message
        val hostNote = running?.host ?: "未知"
        val failureNote = "换机未完成 #${line.id} · ${error.javaClass.simpleName} · 核心 ${hostNote}"
        activity.migrationTrace(failureNote)
        // This re-queries the service instead of reusing serviceAlive, which also depends on
        // reloading. A connected service keeps this line shown as connected, otherwise the state
        // becomes failed with line id 0.
        if (activity.actualServiceConnected()) {
            activity.updateConnectionState(FunmegoConnectionState.CONNECTED, line.id, message)
        } else {
            activity.updateConnectionState(FunmegoConnectionState.FAILED, 0, message)
        }
    }
}
