package io.nekohasekai.sagernet.ui

/**
 * For 42, the bar shows 42 and the text "42%".
 */
suspend fun FunmegoActivity.showDownloadProgress(pct: Int) {
        updateProgressBar?.progress = pct
        updateProgressText?.text = "$pct%"
    }
