/*
 * Shows an unsubscribing-old-line status as the step text, then redraws the simple panel.
 */
package io.nekohasekai.sagernet.ui

internal fun FunmegoActivity.funmegoSwitchHourlyUnsubscribing() {
    simpleFixStep = "正在退订原线路..."; renderSimplePanel()
}
