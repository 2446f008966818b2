/*
 * After a failed download, re-enables the download button, hides the progress row and shows the
 * error in a toast.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

internal fun FunmegoActivity.updateDownloadFailed(e: Exception) {
    updateDownloadBtn?.isEnabled = true
    updateDownloadBtn?.text = "下载更新"
    updateProgressRow?.visibility = View.GONE
    toast("下载失败：${e.message}")
}
