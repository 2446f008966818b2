/*
 * Changes the line's SNI, then reconnects it, like the other SNI step.
 */
package io.nekohasekai.sagernet.ui

internal suspend fun FunmegoActivity.funmegoAutoFixSniReconnect4(line: FunmegoLine) {
    changeSniForFix(line); reconnectForFix(line)
}
