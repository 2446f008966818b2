/*
 * Signed-in user's token, auth data, email and admin flag as one value.
 */
package io.nekohasekai.sagernet.auth

data class AuthSession(
    val token: String,
    val authData: String,
    val email: String,
    val isAdmin: Boolean,
)
