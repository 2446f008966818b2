/*
 * Ends a line request: clears loading, runs onDone, then shows the message as status and toast.
 */
package io.nekohasekai.sagernet.ui

internal fun FunmegoActivity.funmegoRequestLineResult(
    onDone: () -> Unit,
    result: Result<String>
) {
    hideLoading()
    onDone()
    val message = result.fold({ success -> success }, { failure -> failure.message ?: "操作失败" })
    setStatus(message)
    toast(message)
}
