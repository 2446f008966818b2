/*
 * Checks AnnouncementActivity against the shared stub servers. When signed in, it lists the
 * published notices but not the draft. When the panel refuses the saved session, it shows the
 * built-in failure notice and a retry button. waitFor runs the main looper while the stubs answer
 * on other threads.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.auth.AuthSession
import io.nekohasekai.sagernet.auth.AuthSessionStore
import io.nekohasekai.sagernet.stubs.PanelServer
import io.nekohasekai.sagernet.stubs.StubServers
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnnouncementActivityTest {

    init {
        StubServers.start()
    }

    @Test
    fun listsThePublishedNotices() {
        signIn("user@example.com")
        val activity = Robolectric.buildActivity(AnnouncementActivity::class.java).setup().get()
        waitFor { "Welcome" in activity.texts }
        assertTrue("Lines are open." in activity.texts)
        assertFalse("Draft" in activity.texts || "重试" in activity.texts)
    }

    @Test
    fun failureShowsTheBuiltInNoticeAndRetryLoadsAgain() {
        val store = AuthSessionStore(RuntimeEnvironment.getApplication())
        // The token "expired" is expected to be refused by the stub panel, which leads to the
        // failure view.
        store.save(AuthSession("expired", "Bearer expired", "user@example.com", false))
        val activity = Robolectric.buildActivity(AnnouncementActivity::class.java).setup().get()
        waitFor { "公告加载失败" in activity.texts }
        assertTrue("重试" in activity.texts && "公告" in activity.texts)

        // Signed in again, with nothing published: retry shows the empty state.
        signIn("user@example.com")
        // The entry under key 0 is taken out so that the retry gets nothing; finally puts it back
        // because the stub servers are shared with other tests.
        val published = PanelServer.notices.remove(0)
        try {
            activity.click("重试")
            waitFor { "暂无公告" in activity.texts }
            assertFalse("重试" in activity.texts)
        } finally {
            PanelServer.notices.put(0, published)
        }
    }
}
