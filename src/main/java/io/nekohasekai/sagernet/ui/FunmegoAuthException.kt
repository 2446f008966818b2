/*
 * Unchecked exception that carries only a message and adds no fields.
 */
package io.nekohasekai.sagernet.ui

internal class FunmegoAuthException(message: String) : RuntimeException(message)
