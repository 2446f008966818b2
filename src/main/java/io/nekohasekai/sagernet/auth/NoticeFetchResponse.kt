/*
 * Models a notice-list reply decoded with Gson; every field defaults to null, so any missing key
 * stays null.
 */
package io.nekohasekai.sagernet.auth

import com.google.gson.JsonElement

data class NoticeFetchResponse(
    val status: String? = null,
    val message: String? = null,
    val data: List<NoticeItem>? = null,
    val total: Int? = null,
    val error: JsonElement? = null
)
