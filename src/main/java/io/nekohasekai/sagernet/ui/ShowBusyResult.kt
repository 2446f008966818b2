/*
 * Shows a result's text, or its error message, as both status and toast.
 */
package io.nekohasekai.sagernet.ui

internal fun FunmegoActivity.showBusyResult(result: Result<String>) {
    hideLoading()
    val message = result.fold({ it }) { it.message ?: "操作失败" }
    setStatus(message)
    toast(message)
}
