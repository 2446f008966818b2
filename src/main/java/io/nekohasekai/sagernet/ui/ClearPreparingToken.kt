/*
 * Clears the preparing token only when it still equals the given token.
 */
package io.nekohasekai.sagernet.ui

internal fun FunmegoActivity.clearPreparingToken(token: Long) {
    if (preparingConnectionToken == token) preparingConnectionToken = null
}
