/*
 * Measures a proxy profile with a URL test against a 204 endpoint and returns the result as Long.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.bg.proto.UrlTest
import io.nekohasekai.sagernet.database.ProxyEntity

internal suspend fun probeNode(profile: ProxyEntity): Long {
    return UrlTest("https://www.google.com/generate_204").doTest(profile).toLong()
}
