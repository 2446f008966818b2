/*
 * Shows an announcement's non-blank notice as a single line, visible only while the user is logged
 * in.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import org.json.JSONObject

internal fun FunmegoActivity.funmegoRefreshNoticeApply(result: Result<JSONObject>) {
    // A failed or null result leaves the UI untouched.
    val announce = result.getOrNull() ?: return
    val notice = announce.optString("notice", "").trim().ifBlank { null }
    if (notice != null) {
        // The notice view may not have been set up yet
        val noticeView = try {
            noticeTextView
        } catch (e: UninitializedPropertyAccessException) {
            null
        }
        noticeView?.let { textView ->
            textView.text = notice.replace("\r\n", "  ").replace("\n", "  ")
            textView.visibility = if (newService.loggedIn) View.VISIBLE else View.GONE
            textView.isSelected = true
        }
    }
}
