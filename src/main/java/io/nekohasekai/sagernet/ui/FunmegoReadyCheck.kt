/*
 * Answers one poll. After checking that the attempt is still current for the target account, it
 * returns true only when a running-config proof exists and matches the expected and previous
 * values.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.bg.RunningConfigProof

internal class FunmegoReadyCheck(
    private val activity: FunmegoActivity,
    private val token: Long,
    private val target: ServerMigrationTarget,
    private val expected: RunningConfigProof,
    private val previous: String,
) {
    suspend fun run(): Boolean {
        activity.requireConnectionIntent(token, target.account)
        // A null proof compares unequal to true, so it yields false.
        return activity.runningConfigProof()?.matches(expected, previous) == true
    }
}
