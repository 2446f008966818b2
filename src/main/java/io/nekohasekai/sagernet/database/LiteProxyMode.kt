/*
 * Maps a stored mode string to RULE or GLOBAL, ignoring case; null or unknown values become RULE.
 */
package io.nekohasekai.sagernet.database

enum class LiteProxyMode(val value: String) {
    RULE("rule"),
    GLOBAL("global");

    companion object {
        fun fromValue(value: String?): LiteProxyMode =
            values().firstOrNull { it.value.equals(value, ignoreCase = true) } ?: RULE
    }
}
