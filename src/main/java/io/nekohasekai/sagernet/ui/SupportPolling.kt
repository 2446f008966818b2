/*
 * Polls support messages every ten seconds, for as long as the coroutine is active, the support
 * page is open and the activity is in the foreground.
 */
package io.nekohasekai.sagernet.ui

import android.widget.LinearLayout
import android.widget.ScrollView

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

import kotlin.coroutines.coroutineContext

internal suspend fun FunmegoActivity.supportPolling(follow: Boolean, chat: LinearLayout, scroll: ScrollView, faqs: LinearLayout) {
    var scrollToEnd = follow
    while (coroutineContext.isActive && proPageKey == "support" && activityForeground) {
        loadSupportMessages(chat, scroll, faqs, scrollToEnd)
        // Only the first load uses the caller's follow flag; later polls pass false.
        scrollToEnd = false
        delay(10000L)
    }
}
