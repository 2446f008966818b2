/*
 * A suspend action that reconnects first when the captured flag is true, then always opens
 * settings.
 */
package io.nekohasekai.sagernet.ui

internal class FunmegoNewServiceOpenSettingsReconnect(private val `$reconnect`: Boolean, private val `this$0`: FunmegoNewService) : suspend () -> Unit {
    override suspend fun invoke() {
        if (`$reconnect`) `this$0`.connectCurrent()
        `this$0`.openSettings()
    }
}
