package io.nekohasekai.sagernet.bg

object BaseService {
    enum class State(val started: Boolean = false, val connected: Boolean = false) {
        Idle,
        Connecting(true),
        Connected(true, true),
        Stopping(true),
        Stopped,
    }
}
