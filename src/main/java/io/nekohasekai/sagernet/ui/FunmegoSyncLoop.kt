/*
 * Repeats the ready check until it returns true. The loop has no other exit, so it otherwise ends
 * only through cancellation or an exception thrown by the check.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.bg.RunningConfigProof
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class FunmegoSyncLoop(
    private val activity: FunmegoActivity,
    private val token: Long,
    private val target: ServerMigrationTarget,
    private val expected: RunningConfigProof,
    private val previous: String,
) {
    // Polls on the main thread until the running config matches the expected one.
    suspend fun run() {
        while (true) {
            val ready = withContext(Dispatchers.Main) {
                FunmegoReadyCheck(activity, token, target, expected, previous).run()
            }
            if (ready) break
            // delay suspends without blocking and is a cancellation point, so a surrounding
            // timeout can stop the wait here.
            delay(200)
        }
    }
}
