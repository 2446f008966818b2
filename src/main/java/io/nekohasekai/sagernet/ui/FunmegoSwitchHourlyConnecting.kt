/*
 * Shows a connecting-new-line status as the step text, then redraws the simple panel.
 */
package io.nekohasekai.sagernet.ui

internal fun FunmegoActivity.funmegoSwitchHourlyConnecting() {
    simpleFixStep = "正在连接新线路..."; renderSimplePanel()
}
