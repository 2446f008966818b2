/*
 * Delegates straight to reconnectForFix for the given line, with no other step.
 */
package io.nekohasekai.sagernet.ui

internal suspend fun FunmegoActivity.autoFixReconnect(line: FunmegoLine) {
    reconnectForFix(line)
}
