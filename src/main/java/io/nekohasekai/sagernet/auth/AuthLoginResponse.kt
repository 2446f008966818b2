/*
 * Login reply holding status, message, an AuthLoginData payload and an untyped JSON error.
 */
package io.nekohasekai.sagernet.auth

import com.google.gson.JsonElement

data class AuthLoginResponse(
    val status: String? = null,
    val message: String? = null,
    val data: AuthLoginData? = null,
    val error: JsonElement? = null,
)
