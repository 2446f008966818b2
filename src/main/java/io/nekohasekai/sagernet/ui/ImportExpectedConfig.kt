/*
 * Delegates to importConfig with the migration target's account and returns its proof, or null.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.bg.RunningConfigProof

internal suspend fun FunmegoActivity.importExpectedConfig(
    line: FunmegoLine,
    token: Long,
    target: ServerMigrationTarget,
): RunningConfigProof? = importConfig(line, token, target.account)
