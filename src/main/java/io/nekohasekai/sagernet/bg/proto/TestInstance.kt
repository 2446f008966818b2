/*
 * A latency test of one profile through a temporary engine instance that runs only its outbound:
 * the milliseconds to reach the server and fetch the link, or an exception on failure.
 */
package io.nekohasekai.sagernet.bg.proto

import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.stubs.ProxyEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TestInstance(private val profile: ProxyEntity, private val link: String, private val timeout: Int) {
    suspend fun doTest(): Int = withContext(Dispatchers.IO) {
        ProxyEngine(BaseService.buildConfig(profile, 0, true)).urlTest(link, timeout)
    }
}
