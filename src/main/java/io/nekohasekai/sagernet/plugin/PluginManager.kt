/*
 * Plugins for protocols the app does not carry itself. The built-in protocols need none, so none is
 * ever missing here.
 */
package io.nekohasekai.sagernet.plugin

object PluginManager {
    class PluginNotFoundException(val plugin: String) : Exception("plugin not found: $plugin")
}
