/*
 * Handles the server's reply to a line-replacement query. It clears the loading state, then
 * explains any refusal or an empty server list, and otherwise lets the user pick a target server.
 * The chosen id goes to onPicked when given, or else straight to doReplaceLine.
 */
package io.nekohasekai.sagernet.ui

import org.json.JSONArray
import org.json.JSONObject

internal fun FunmegoActivity.funmegoReplaceLineResult(
    key: String,
    result: Result<JSONObject>,
    onPicked: ((Int) -> Unit)?,
    line: FunmegoLine
) {
    hideLoading()
    // This runs before the result is inspected, so the action key is released on success and
    // failure alike.
    endAction(key)
    result.onSuccess { options ->
        if (!options.optBoolean("can_replace", false)) {
            toast(options.optString("reason").ifBlank { "当前不能更换线路" })
            return@onSuccess
        }
        val servers = options.optJSONArray("servers") ?: JSONArray()
        val items = (0 until servers.length()).map { index -> servers.getJSONObject(index) }
        if (items.isEmpty()) {
            toast("暂无可用的替换服务器，请稍后再试或联系客服")
            return@onSuccess
        }
        // A server without a name is listed by its id, so id 7 shows as #7.
        val names = items.map { item -> item.optString("name").ifBlank { "#" + item.optInt("id") } }
        showServerPicker(
            "更换服务器",
            "订阅地址不变，剩余天数和已用流量额度一并转过去。" +
                    (if (onPicked != null) "更换后自动连接。" else "更换后需要重新连接。") +
                    "两次更换至少间隔 1 小时。",
            names,
            "确认更换"
        ) { which ->
            val targetServerId = items[which].optInt("id")
            if (onPicked != null) {
                onPicked(targetServerId)
            } else {
                doReplaceLine(line, targetServerId)
            }
        }
    }.onFailure { toast(it.message ?: "获取可更换的服务器失败") }
}
