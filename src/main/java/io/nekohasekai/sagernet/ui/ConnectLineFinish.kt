/*
 * Applies the result of preparing a line on the UI side. A result from a superseded connection
 * intent or from another account is dropped. Success stores a pending manual revision and starts
 * the tunnel, while failure sets FAILED with a message.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.bg.RunningConfigProof
import kotlinx.coroutines.TimeoutCancellationException
import java.util.concurrent.CancellationException

internal class ConnectLineFinish(
    private val activity: FunmegoActivity,
    private val token: Long,
    private val account: String,
    private val result: Result<RunningConfigProof>,
    private val line: FunmegoLine,
) {
    fun execute() {
                activity.hideLoading()
                // 连接意图或账号已变时，不把旧异步结果写回连接状态或 UI。
                if (!activity.connectionIntent.matches(token) || activity.currentAccount() != account) return
                // The token is cleared only if it still belongs to this attempt, so a newer
                // attempt's preparing token survives.
                if (activity.preparingConnectionToken == token) {
                    activity.preparingConnectionToken = null
                }
                result.onSuccess {
                    // Records the target, the token, the new proof and the generation of the proof
                    // now running (which may be null) before the tunnel launches.
                    activity.pendingManualRevision = FunmegoActivity.PendingManualRevision(
                        activity.migrationTarget(line, account),
                        token,
                        it,
                        activity.runningConfigProof()?.generation,
                    )
                    activity.updateConnectionState(
                        FunmegoConnectionState.CONNECTING,
                        line.id,
                        "正在连接...",
                    )
                    activity.launchTunnel(line.id)
                }
                result.onFailure { throwable ->
                    if (throwable is CancellationException && throwable !is TimeoutCancellationException) {
                        return@onFailure
                    }
                    // The shown seconds are CONNECT_TIMEOUT_MS / 1000, so 30000 gives 30.
                    val message = if (throwable is TimeoutCancellationException) {
                        "准备线路超时（${activity.CONNECT_TIMEOUT_MS / 1000}秒），请检查网络后重试"
                    } else {
                        throwable.message ?: "连接失败"
                    }
                    activity.updateConnectionState(FunmegoConnectionState.FAILED, 0, message)
                    activity.toast(message)
                }
    }
}
