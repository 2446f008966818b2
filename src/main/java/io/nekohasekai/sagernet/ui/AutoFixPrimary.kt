/*
 * Sets the line's preferred protocol to primary first, then runs the same fix reconnect.
 */
package io.nekohasekai.sagernet.ui

internal suspend fun FunmegoActivity.autoFixPrimary(line: FunmegoLine) {
    setLinePreferredProtocol(line.id, "primary")
    reconnectForFix(line)
}
