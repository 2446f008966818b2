/*
 * URL test of profiles against a link (by default the 204 probe), in milliseconds.
 */
package io.nekohasekai.sagernet.bg.proto

import io.nekohasekai.sagernet.database.ProxyEntity

class UrlTest(private val link: String = "https://www.google.com/generate_204") {
    suspend fun doTest(profile: ProxyEntity): Int = TestInstance(profile, link, 3_000).doTest()
}
