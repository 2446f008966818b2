/*
 * Stores the finished APK path, sets progress to 100% and swaps the download button for the
 * install button.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

import java.io.File

internal fun FunmegoActivity.updateDownloadDone(outFile: File) {
    downloadedApkPath = outFile.absolutePath
    updateProgressBar?.progress = 100
    updateProgressText?.text = "100%"
    updateDownloadBtn?.visibility = View.GONE
    updateInstallBtn?.visibility = View.VISIBLE
}
