/*
 * Checks FunmegoApi's password change against the stub servers, with the session kept in the app's
 * "funmego" shared preferences.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import io.nekohasekai.sagernet.stubs.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FunmegoApiTest {
    /**
     * A getter, so each use reads the preferences of the current test application.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("funmego", Context.MODE_PRIVATE)

    @Before
    fun start() = StubServers.start()

    /**
     * Returns what the block throws, or null when it succeeds.
     */
    private fun failure(block: () -> Any) = runCatching(block).exceptionOrNull()

    @Test
    // A 401 throws FunmegoAuthException and drops the saved session.
    fun passwordChangeEndsTheSession() {
        val api = FunmegoApi(prefs)
        api.login("admin@example.com", "admin-pass")
        // A wrong old password fails with the server's message and changes nothing, so the correct
        // old password still works on the next line.
        assertEquals("原密码错误", failure { api.changePassword("wrong", "admin-pass2") }?.message)
        api.changePassword("admin-pass", "admin-pass2")
        assertTrue(failure { api.balanceText() } is FunmegoAuthException)
        // The saved cookie is gone after the 401, and the new password signs in again.
        assertFalse(api.hasCookie())
        api.login("admin@example.com", "admin-pass2")
    }
}
