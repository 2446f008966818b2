/*
 * Clears the line's busy mark, redraws, then shows a dialog with the outcome. A silent success
 * shows no dialog.
 */
package io.nekohasekai.sagernet.ui

import com.google.android.material.dialog.MaterialAlertDialogBuilder

internal fun FunmegoActivity.updateLineConfigResult(line: FunmegoLine, result: Result<String>, silent: Boolean) {
    busyLineIds.remove(line.id)
    renderConnectionState()
    // On failure this falls back to a default text when the error has no message.
    val message = result.getOrElse { it.message ?: "更新失败" }
    if (silent && result.isSuccess) return
    MaterialAlertDialogBuilder(this)
        .setTitle(if (result.isSuccess) "更新连接配置" else "更新失败")
        .setMessage(message)
        .setPositiveButton("知道了", null)
        .show()
}
