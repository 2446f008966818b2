/*
 * A suspend action that reconnects first when the captured flag is true, then always opens
 * settings.
 */
package io.nekohasekai.sagernet.ui

internal class FunmegoNewServiceOpenSettingsReconnect(private val reconnect: Boolean, private val service: FunmegoNewService) : suspend () -> Unit {
    override suspend fun invoke() {
        if (reconnect) service.connectCurrent()
        service.openSettings()
    }
}
