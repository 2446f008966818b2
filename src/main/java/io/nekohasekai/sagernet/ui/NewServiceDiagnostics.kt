/*
 * Masks e-mail addresses and IP addresses in a diagnostics report before it is saved or uploaded.
 */
package io.nekohasekai.sagernet.ui

object NewServiceDiagnostics {
    private val email = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
    private val ipv4 = Regex("\\b\\d{1,3}(\\.\\d{1,3}){3}\\b")

    fun redact(text: String) = text.replace(email, "<email>").replace(ipv4, "<ip>")
}
