/*
 * Runs the import step of connecting a line and returns the config proof from importConfig. Any
 * failure propagates to the caller.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.bg.RunningConfigProof

internal class ConnectLineImport(
    private val activity: FunmegoActivity,
    private val line: FunmegoLine,
    private val token: Long,
    private val account: String,
) {
    suspend fun execute(): RunningConfigProof =
                activity.importConfig(line, token, account)
}
