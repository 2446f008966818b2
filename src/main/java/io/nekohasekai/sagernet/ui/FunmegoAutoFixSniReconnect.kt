/*
 * Changes the line's SNI, then reconnects it as one suspending auto-fix step.
 */
package io.nekohasekai.sagernet.ui

internal suspend fun FunmegoActivity.funmegoAutoFixSniReconnect(line: FunmegoLine) {
    changeSniForFix(line); reconnectForFix(line)
}
