/*
 * Checks the lite account page against the stub panel. One test signs in with a granted plan,
 * confirms logout, and expects the stored session gone and the sign-in screen started. The other
 * saves the proxy port and the speed test concurrency from the settings form, then checks that an
 * out-of-range port is refused and leaves the stored port as it was.
 */
package io.nekohasekai.sagernet.ui

import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.auth.AuthActivity
import io.nekohasekai.sagernet.auth.AuthSessionStore
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.stubs.PanelServer
import io.nekohasekai.sagernet.stubs.grantPlan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MyLiteFragmentTest {

    @Test
    fun myPageShowsAccountAndPlanAndLogsOut() {
        PanelServer.grantPlan("user@example.com", "Pro")
        signIn("user@example.com")
        val main = startMain()
        main.displayFragmentWithId(R.id.nav_my)
        waitFor { "user@example.com" in main.texts && "当前套餐：Pro" in main.texts }

        main.click("退出登录")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { main.isFinishing }
        // Logout has to clear the stored session, not only close the screen.
        assertFalse(AuthSessionStore(main).hasLogin())
        assertEquals(AuthActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingsSetTheProxyPortAndTheSpeedTestConcurrency() {
        signIn("user@example.com")
        val main = startMain()
        main.displayFragmentWithId(R.id.nav_my)
        waitFor { "设置" in main.texts }
        main.click("设置")
        waitFor { "保存" in main.texts }
        val port = main.findViewById<EditText>(R.id.settings_mixed_port)
        assertEquals(DataStore.mixedPort.toString(), port.text.toString())
        // Both fields are filled before a single save, so one click has to write both values.
        port.setText("20808")
        main.findViewById<EditText>(R.id.settings_test_concurrent).setText("2")
        main.click("保存")
        waitFor { "已保存" in main.texts }
        assertEquals(20808, DataStore.mixedPort)
        assertEquals(2, DataStore.connectionTestConcurrent)

        // 70000 is above 65535, the highest port number, so the save is refused and the earlier
        // 20808 must stay stored.
        port.setText("70000")
        main.click("保存")
        waitFor { main.getString(R.string.settings_refused) in main.texts }
        assertEquals(20808, DataStore.mixedPort)
    }
}
