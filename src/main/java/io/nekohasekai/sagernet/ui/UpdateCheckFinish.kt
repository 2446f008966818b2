/*
 * Applies an update-check result by clearing the checking flag and updating the banner and version
 * chip. Unless silent, it also reports the result by status and toast. An empty download URL means
 * no update.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

internal class UpdateCheckFinish(
    private val activity: FunmegoActivity,
    private val downloadUrl: String,
    private val latest: String,
    private val silent: Boolean,
    private val local: String,
) {
    fun execute() {
        activity.updateChecking = false
        // 发现新版时用横幅提示。
        val hasUpdate = downloadUrl.isNotEmpty()
        if (hasUpdate) {
            // The banner is shown again only for a different URL or when it is not currently
            // visible.
            if (activity.pendingUpdateUrl != downloadUrl ||
                activity.updateBannerView?.visibility != View.VISIBLE
            ) {
                activity.showUpdateBanner(downloadUrl, latest)
            }
        }
        activity.renderVersionChip(updateAvailable = hasUpdate)
        if (!silent) {
            val msg = when {
                hasUpdate -> "发现新版本 $latest（当前 $local）"
                // An empty latest together with no URL means the check itself got no version.
                latest.isEmpty() -> "暂时无法检查更新，请稍后重试或前往官网下载"
                else -> "当前已是最新版本 $local"
            }
            activity.setStatus(msg)
            activity.toast(msg)
        }
    }
}
