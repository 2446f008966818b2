/*
 * Holds the account, line, server and revision that migration keys and comparisons are built from.
 */
package io.nekohasekai.sagernet.ui

data class ServerMigrationTarget(
    val account: String,
    val lineId: Int,
    val serverId: Int,
    val revision: Long?,
    val active: Boolean = true
)
