/*
 * Subscription reply holding status, message, an AuthSubscribeData payload and an untyped JSON
 * error.
 */
package io.nekohasekai.sagernet.auth

import com.google.gson.JsonElement

data class AuthSubscribeResponse(
    val status: String? = null,
    val message: String? = null,
    val data: AuthSubscribeData? = null,
    val error: JsonElement? = null,
)
