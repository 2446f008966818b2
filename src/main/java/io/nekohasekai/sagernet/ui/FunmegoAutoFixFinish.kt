/*
 * Ends an auto-fix run by clearing busy and step state, then reports success with a toast or
 * failure with error text and a dialog.
 */
package io.nekohasekai.sagernet.ui

import com.google.android.material.dialog.MaterialAlertDialogBuilder

internal fun FunmegoActivity.funmegoAutoFixFinish(ok: Boolean) {
    simpleBusy = false; simpleFixStep = ""
    if (ok) { simpleError = ""; toast("已恢复连接") }
    else {
        simpleError = "自动修复没能解决，线路可能正被干扰"
        MaterialAlertDialogBuilder(this)
            .setTitle("修复未成功")
            .setMessage("已经把能试的都试过了（重连、更换伪装、切换线路协议），都没成功。\n\n建议在「高级模式」里换一条线路试试，或者联系客服。")
            .setPositiveButton("知道了", null)
            .show()
    }
    // Both redraws run on either path, after simpleError is set, so the panel shows the final
    // message.
    renderSimplePanel(); renderConnectionState()
}
