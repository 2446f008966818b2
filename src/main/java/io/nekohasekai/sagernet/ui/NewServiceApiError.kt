/*
 * An exception that carries a numeric status alongside its message.
 */
package io.nekohasekai.sagernet.ui

class NewServiceApiError(val status: Int, message: String) : Exception(message)
