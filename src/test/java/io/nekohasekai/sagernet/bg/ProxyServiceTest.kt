package io.nekohasekai.sagernet.bg

import android.content.Intent
import io.nekohasekai.sagernet.bg.proto.UrlTest
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.RuleEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.KryoConverters
import io.nekohasekai.sagernet.fmt.v2ray.VMessBean
import io.nekohasekai.sagernet.stubs.StubNodes
import io.nekohasekai.sagernet.stubs.StubServers
import io.nekohasekai.sagernet.ui.NewServiceCore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ProxyServiceTest {

    init {
        StubServers.start()
    }

    private val node = StubNodes.port("hk")

    private fun freePort() = ServerSocket(0).use { it.localPort }

    private fun bean(port: Int) = VMessBean().apply {
        alterId = -1
        initializeDefaultValues()
        uuid = "00000000-0000-0000-0000-000000000001"
        serverAddress = "127.0.0.1"
        serverPort = port
        name = "node"
    }

    private fun stored(port: Int) = runBlocking {
        ProfileManager.createProfile(DataStore.selectedGroupForImport(), bean(port))
    }.also { DataStore.selectedProxy = it.id }

    private fun start(): Pair<ProxyService, BaseService.Binder> {
        val service = Robolectric.buildService(ProxyService::class.java).create().get()
        val binder = service.onBind(Intent()) as BaseService.Binder
        service.onStartCommand(null, 0, 1)
        return service to binder
    }

    private fun await(binder: BaseService.Binder, state: BaseService.State) {
        val end = System.currentTimeMillis() + 10_000
        while (binder.state != state.ordinal && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(state.ordinal, binder.state)
    }

    @Test
    fun connectsProvesTheProfileAndRelaysThroughTheMixedPort() {
        DataStore.mixedPort = freePort()
        SagerDatabase.rulesDao.createRule(
            RuleEntity(name = "手动分流:www.google.com", domains = "www.google.com", outbound = -1L, enabled = true)
        )
        val profile = stored(node)
        val (service, binder) = start()
        await(binder, BaseService.State.Connected)
        val expected = RunningConfigProof(
            profile.id, "127.0.0.1", node, RunningConfigProof.fingerprint(KryoConverters.serialize(profile.requireBean())),
        )
        val first = binder.proof!!
        assertTrue(first.matches(expected))
        val conn = URL("https://www.google.com/generate_204").openConnection(
            Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", DataStore.mixedPort))
        ) as HttpURLConnection
        assertEquals(204, conn.responseCode)
        // The manual rule sends the host direct; the repair probe inbound also relays.
        assertEquals("direct", binder.connections.single { it.host == "www.google.com" }.outbound)
        assertTrue(NewServiceCore.google(service))

        // A reload stops, starts the service again and runs a new generation.
        binder.reload()
        assertEquals(BaseService.State.Stopped.ordinal, binder.state)
        assertNotNull(shadowOf(service).nextStartedService)
        service.onStartCommand(null, 0, 2)
        await(binder, BaseService.State.Connected)
        assertTrue(binder.proof!!.matches(expected, first.generation))
        binder.stop()
    }

    @Test
    fun stopsWithAnErrorWhenTheNodeIsDown() {
        DataStore.mixedPort = freePort()
        stored(freePort())
        val (_, binder) = start()
        await(binder, BaseService.State.Stopped)
        assertNotNull(binder.lastError)
    }

    @Test
    fun urlTestTimesALiveProfileAndFailsADeadOne() = runBlocking {
        val test = UrlTest()
        assertTrue(test.doTest(ProxyEntity().apply { putBean(bean(node)) }) >= 0)
        assertTrue(runCatching { test.doTest(ProxyEntity().apply { putBean(bean(freePort())) }) }.isFailure)
    }
}
