/*
 * A suspend action that only calls connectCurrent on the captured FunmegoNewService.
 */
package io.nekohasekai.sagernet.ui

internal class FunmegoNewServiceCreatePanelConnect(private val service: FunmegoNewService) : suspend () -> Unit {
    override suspend fun invoke() {
        service.connectCurrent()
    }
}
