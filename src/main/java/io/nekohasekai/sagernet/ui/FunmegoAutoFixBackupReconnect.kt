/*
 * Sets the line's preferred protocol to "backup", then reconnects as a fix step.
 */
package io.nekohasekai.sagernet.ui

internal suspend fun FunmegoActivity.funmegoAutoFixBackupReconnect(line: FunmegoLine) {
    setLinePreferredProtocol(line.id, "backup"); reconnectForFix(line)
}
