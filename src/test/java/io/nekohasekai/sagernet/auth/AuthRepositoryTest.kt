package io.nekohasekai.sagernet.auth

import io.nekohasekai.sagernet.stubs.PanelServer
import io.nekohasekai.sagernet.stubs.StubServers
import io.nekohasekai.sagernet.stubs.grantPlan
import io.nekohasekai.sagernet.stubs.send
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    private val repository = AuthRepository()

    @Before
    fun start() = StubServers.start()

    @Test
    fun loginReadsPlanAndNotices() = runBlocking {
        val session = (repository.login("second@example.com", "second-pass") as AuthLoginResult.Success).session
        val before = (repository.getSubscribe(session.authData) as AuthSubscribeResult.Success).data
        assertTrue(before.planId == null && before.subscribeUrl.isNullOrBlank())
        PanelServer.grantPlan("second@example.com", "Standard", 10L shl 30)
        val status = AuthUserStatus.from((repository.getSubscribe(session.authData) as AuthSubscribeResult.Success).data)
        assertEquals("Standard" to (10L shl 30), status.planName to status.totalBytes)
        val notices = (repository.fetchNotices(session.token) as AuthNoticeResult.Success).notices
        assertEquals(listOf(true, false), notices.map { it.show })
    }

    @Test
    fun wrongPasswordAndEmptyReplyFail() = runBlocking {
        assertEquals(AuthLoginResult.Failure("Incorrect email or password"), repository.login("user@example.com", "nope"))
        StubServers.site("panel.example") { it.send(200, "") }
        try {
            assertEquals(AuthLoginResult.Failure("Empty server response"), repository.login("user@example.com", "user-pass"))
        } finally {
            StubServers.site("panel.example", PanelServer)
        }
    }
}
