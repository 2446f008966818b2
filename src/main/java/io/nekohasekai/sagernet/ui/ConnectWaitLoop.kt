/*
 * Waits for a connect operation to take effect, and aborts on cancellation or service failure.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.bg.RunningConfigProof

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Polls every 150 ms until the running service reports the expected config.
internal suspend fun FunmegoActivity.awaitConnectionLoop(
    operation: Long,
    expected: RunningConfigProof,
    previous: String,
) {
    while (true) {
        // A newer operation id invalidates this wait, which ends with a cancellation.
        if (!connectionIntent.matches(operation)) throw CancellationException("连接已取消")
        // The proof check runs on the IO dispatcher, and a match ends the wait.
        if (withContext(Dispatchers.IO) { checkProofMatches(expected, previous) }) return
        if (connectionState == FunmegoConnectionState.FAILED) {
            error("VPN服务启动失败，请导出诊断日志")
        }
        delay(150)
    }
}
