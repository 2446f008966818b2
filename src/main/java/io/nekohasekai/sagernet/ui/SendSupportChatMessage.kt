/*
 * Sends a support chat message on the IO dispatcher, then reloads the conversation only if the
 * same account is still on the support page. Failures show a toast with the error message. The
 * caller is expected to have disabled the send button, and the finally block re-enables it on
 * every path.
 */
package io.nekohasekai.sagernet.ui

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FunmegoActivity.sendSupportChatMessage(
    account: String,
    input: EditText,
    chat: LinearLayout,
    scroll: ScrollView,
    faqBox: LinearLayout,
    send: Button,
    value: String,
) {
    try {
        withContext(Dispatchers.IO) {
            requestSupportMessage(value)
        }
        // Only refresh if the user is still on the support page of the same account
        if (currentAccount() == account && proPageKey == "support") {
            input.setText("")
            loadSupportMessages(chat, scroll, faqBox, true)
        }
    } catch (error: Exception) {
        toast(error.message ?: "发送失败")
    } finally {
        send.isEnabled = true
    }
}
