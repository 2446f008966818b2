/*
 * Ends an hourly line switch by passing the error and warning text to finishSimpleSwitch.
 */
package io.nekohasekai.sagernet.ui

internal fun FunmegoActivity.funmegoSwitchHourlyFinish(err: String?, warn: String?) {
    finishSimpleSwitch(err, warn)
}
