/*
 * A suspend action that only calls connectCurrent on the captured FunmegoNewService.
 */
package io.nekohasekai.sagernet.ui

internal class FunmegoNewServiceCreatePanelConnect(private val `this$0`: FunmegoNewService) : suspend () -> Unit {
    override suspend fun invoke() {
        `this$0`.connectCurrent()
    }
}
