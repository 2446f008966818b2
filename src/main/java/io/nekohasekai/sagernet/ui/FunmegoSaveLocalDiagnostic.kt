/*
 * Saves a diagnostic snapshot as UTF-8 text to a chosen document URI on the IO dispatcher.
 */
package io.nekohasekai.sagernet.ui

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun FunmegoActivity.saveLocalDiagnosticFile(uri: Uri, snapshot: String) {
    try {
        withContext(Dispatchers.IO) {
            // A null stream raises an error, so it ends in the failure toast.
            contentResolver.openOutputStream(uri)?.use { output ->
                output.write(snapshot.toByteArray(Charsets.UTF_8))
            } ?: error("无法保存文件")
        }
        toast("诊断日志已保存")
    } catch (e: Exception) {
        toast(e.message ?: "保存失败")
    }
}
