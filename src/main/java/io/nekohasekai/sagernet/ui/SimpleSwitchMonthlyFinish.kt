/*
 * Ends the simple switch by handing the error to finishSimpleSwitch.
 */
package io.nekohasekai.sagernet.ui

internal fun FunmegoActivity.simpleSwitchMonthlyFinish(err: String) {
    finishSimpleSwitch(err, "")
}
