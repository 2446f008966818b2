/*
 * Notice fetch outcome: a NoticeItem list, a network error, or a failure with optional message.
 */
package io.nekohasekai.sagernet.auth

sealed class AuthNoticeResult {
    data class Success(val notices: List<NoticeItem>) : AuthNoticeResult()
    object NetworkError : AuthNoticeResult()
    data class Failure(val message: String? = null) : AuthNoticeResult()
}
