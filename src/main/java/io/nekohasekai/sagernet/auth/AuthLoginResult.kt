/*
 * Login outcome: a saved-ready session, a network error, or a failure with optional message.
 */
package io.nekohasekai.sagernet.auth

sealed class AuthLoginResult {
    data class Success(val session: AuthSession) : AuthLoginResult()
    object NetworkError : AuthLoginResult()
    data class Failure(val message: String? = null) : AuthLoginResult()
}
