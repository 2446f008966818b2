/*
 * Describes a running configuration by profile id, host, port and a SHA-256 fingerprint of its
 * serialized bytes, and checks it against an expected proof.
 */
package io.nekohasekai.sagernet.bg

import java.security.MessageDigest

data class RunningConfigProof(
    val profileId: Long,
    val host: String,
    val port: Int,
    val fingerprint: String,
    val generation: String = "",
    val connected: Boolean = false,
) {
    /**
     * Passes only when connected, with a non-blank generation that differs from
     * previousGeneration. Host compares ignoring case, so "Example.com" matches "example.com".
     */
    fun matches(expected: RunningConfigProof, previousGeneration: String? = null): Boolean {
        return connected &&
            generation.isNotBlank() &&
            generation != previousGeneration &&
            profileId == expected.profileId &&
            host.equals(expected.host, true) &&
            port == expected.port &&
            fingerprint.isNotBlank() &&
            fingerprint == expected.fingerprint
    }

    companion object {
        fun fingerprint(serialized: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(serialized)
            // Each byte becomes two lowercase hex digits, so the result is a 64-character string.
            return digest.joinToString("") { "%02x".format(it) }
        }
    }
}
