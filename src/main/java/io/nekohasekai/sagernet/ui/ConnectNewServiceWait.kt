/*
 * Polls every 100 ms, reading state on the IO dispatcher, until the bound service leaves Stopping.
 * A null service ends the wait at once. A changed connection intent aborts the wait with a
 * CancellationException.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.bg.BaseService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal class ConnectNewServiceWait(
    private val activity: FunmegoActivity,
    private val operation: Long,
) {
    suspend fun execute() {
        var currentState = withContext(Dispatchers.IO) {
            activity.connection.service?.state
        }
        while (currentState == BaseService.State.Stopping.ordinal) {
            if (!activity.connectionIntent.matches(operation)) {
                throw CancellationException("连接已取消")
            }
            delay(100L)
            currentState = withContext(Dispatchers.IO) {
                activity.connection.service?.state
            }
        }
    }
}
