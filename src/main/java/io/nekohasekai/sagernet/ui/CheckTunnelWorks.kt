/*
 * Runs the tunnel check against the mixed port and returns its first component.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.DataStore

internal suspend fun checkTunnelWorks(): Boolean = FunmegoDiagnostics.tunnelCheck(DataStore.mixedPort).first
