/*
 * Sends one support message through the API client and returns its JSON reply.
 */
package io.nekohasekai.sagernet.ui

import org.json.JSONObject

internal suspend fun FunmegoActivity.requestSupportMessage(value: String): JSONObject =
    api.sendSupportMessage(value)
