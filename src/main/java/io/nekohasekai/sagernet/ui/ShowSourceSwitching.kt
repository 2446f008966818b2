package io.nekohasekai.sagernet.ui

/**
 * Resets the bar to zero, and either view may be absent.
 */
suspend fun FunmegoActivity.showSourceSwitching() {
        updateProgressBar?.progress = 0
        updateProgressText?.text = "正在切换下载源…"
    }
