/*
 * Models a subscribe call's outcome: data on success, or an optional message on failure.
 */
package io.nekohasekai.sagernet.auth

sealed class AuthSubscribeResult {

    data class Success(
        val data: AuthSubscribeData,
    ) : AuthSubscribeResult()

    data class Failure(
        val message: String? = null,
    ) : AuthSubscribeResult()

    /**
     * Carries no details, so callers match it as a singleton.
     */
    object NetworkError : AuthSubscribeResult()
}
