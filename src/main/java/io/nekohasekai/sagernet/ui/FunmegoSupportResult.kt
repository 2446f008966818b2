/*
 * Turns a support-message send result into a toast, and reopens the support view only on success.
 */
package io.nekohasekai.sagernet.ui

import org.json.JSONObject

fun FunmegoActivity.handleSupportMessageResult(
    result: Result<JSONObject>,
) {
    result.onSuccess {
        toast("已发送")
        showSupport()
    }
    result.onFailure {
        toast(it.message ?: "发送失败")
    }
}
