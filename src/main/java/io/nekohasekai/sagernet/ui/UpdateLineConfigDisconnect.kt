/*
 * Drops the current connection by calling disconnectForReconfig.
 */
package io.nekohasekai.sagernet.ui

internal fun FunmegoActivity.updateLineConfigDisconnect() {
    disconnectForReconfig()
}
