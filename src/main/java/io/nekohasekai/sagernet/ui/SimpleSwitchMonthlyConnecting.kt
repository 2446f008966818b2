/*
 * Marks the simple panel as connecting, then redraws it so the new step shows.
 */
package io.nekohasekai.sagernet.ui

internal fun FunmegoActivity.simpleSwitchMonthlyConnecting() {
    simpleFixStep = "正在连接..."
    renderSimplePanel()
}
