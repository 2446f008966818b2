/*
 * Five plain connection states with no data or behavior attached.
 */
package io.nekohasekai.sagernet.ui

enum class FunmegoConnectionState {
    IDLE,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    FAILED,
}
