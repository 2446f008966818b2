/*
 * Drives sign-in under Robolectric against the stub servers. A launched MainActivity forwards a
 * signed-out user to AuthActivity, and the tests then fill in the form, submit it and poll for the
 * result. A successful login leaves the plan's nodes in the proxy database and starts MainActivity
 * again. An account without a plan gets a toast instead.
 */
package io.nekohasekai.sagernet.ui

import android.widget.EditText
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.auth.AuthActivity
import io.nekohasekai.sagernet.auth.AuthSessionStore
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.stubs.PanelServer
import io.nekohasekai.sagernet.stubs.StubServers
import io.nekohasekai.sagernet.stubs.grantPlan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AuthActivityTest {

    /**
     * JUnit builds a new instance for each test method, so the stubs are started before every
     * test, ahead of any activity.
     */
    init {
        StubServers.start()
    }

    /** The launcher sends a signed-out user to the sign-in form. */
    private fun signInForm(): AuthActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val intent = shadowOf(main).nextStartedActivity
        // The launcher must forward to AuthActivity and finish itself. The same intent then builds
        // the sign-in screen, so it carries whatever the launcher put in it.
        assertEquals(AuthActivity::class.java.name, intent.component!!.className)
        assertTrue(main.isFinishing)
        return Robolectric.buildActivity(AuthActivity::class.java, intent).setup().get()
    }

    private fun AuthActivity.login(email: String, password: String) {
        findViewById<EditText>(R.id.emailInput).setText(email)
        findViewById<EditText>(R.id.passwordInput).setText(password)
        click("登录")
    }

    @Test
    fun signInChecksTheFormAndThePasswordThenImportsThePlanAndOpensMain() {
        val auth = signInForm()
        // An empty password is rejected with a message that is checked at once, without waiting.
        auth.login("user@example.com", "")
        assertTrue("请输入邮箱和密码" in auth.texts)
        auth.login("user@example.com", "wrong")
        // A wrong password reaches the stub server, so its error text arrives later and is polled
        // for.
        waitFor { "Incorrect email or password" in auth.texts }

        // The plan is granted only now, so the two earlier attempts ran against an account without
        // one.
        PanelServer.grantPlan("user@example.com", "Pro")
        auth.login("user@example.com", "user-pass")
        waitFor { auth.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(auth).nextStartedActivity.component!!.className)
        assertTrue(AuthSessionStore(auth).hasLogin())
        val nodes = SagerDatabase.proxyDao.getAll()
        // Each node name ends with the plan name, and the nodes come in this order. The first of
        // them becomes the selected proxy.
        assertEquals(listOf("hk-Pro", "jp-Pro", "sg-Pro"), nodes.map { it.displayName() })
        assertEquals(nodes[0].id, DataStore.selectedProxy)
    }

    @Test
    fun accountWithoutPlanIsToldSo() {
        val auth = signInForm()
        auth.login("admin@example.com", "admin-pass")
        // The login itself succeeds and the activity finishes, but the latest toast must say
        // "当前账号暂无可用套餐".
        waitFor { auth.isFinishing }
        assertEquals("当前账号暂无可用套餐", ShadowToast.getTextOfLatestToast())
    }
}
