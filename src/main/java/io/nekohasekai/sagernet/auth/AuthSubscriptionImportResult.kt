/*
 * Models the outcome of importing subscription nodes: a node count on success, or one of three
 * failure cases that carry no details.
 */
package io.nekohasekai.sagernet.auth

sealed class AuthSubscriptionImportResult {

    data class Success(
        val nodeCount: Int,
    ) : AuthSubscriptionImportResult()

    object NoAvailablePlan : AuthSubscriptionImportResult()
    object NoAvailableNodes : AuthSubscriptionImportResult()
    object SyncFailed : AuthSubscriptionImportResult()
}
