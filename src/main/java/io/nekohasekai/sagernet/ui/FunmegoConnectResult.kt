/*
 * Handles a line request result by connecting any returned line, or by showing a dialog whose
 * title and buttons depend on the error text.
 */
package io.nekohasekai.sagernet.ui

import com.google.android.material.dialog.MaterialAlertDialogBuilder

internal fun FunmegoActivity.funmegoConnectResult(result: Result<FunmegoLine?>) {
    simpleBusy = false
    // A null line only redraws the panel and starts no connection.
    result.onSuccess { line -> renderSimplePanel(); line?.let { connectLine(it) } }
    result.onFailure { error -> renderSimplePanel()
        val msg = error.message ?: "申请失败"
        MaterialAlertDialogBuilder(this)
            .setTitle(if (msg.contains("余额不足")) "余额不足" else "申请失败").setMessage(msg)
            .apply {
                // Only 余额不足 messages get cancel plus a recharge button; other messages get one
                // dismiss button.
                if (msg.contains("余额不足")) { setNegativeButton("取消", null); setPositiveButton("去充值") { _, _ -> openRecharge() } }
                else setPositiveButton("知道了", null)
            }.show()
    }
}
