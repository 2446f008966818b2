/*
 * Tests MainActivity's update flow against the stub update server. downloadAtStart goes from the
 * start-up check through the confirmation dialog to a queued DownloadManager request. It then does
 * the download manager's part: it writes the file and broadcasts completion, after which the app
 * either starts the installer or shows a toast. The tests check the installer intent, that bytes
 * the app finds invalid are refused and deleted, and that a lower served version gives only a
 * toast on a manual check.
 */
package io.nekohasekai.sagernet.ui

import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import io.nekohasekai.sagernet.BuildConfig
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.stubs.StubServers
import io.nekohasekai.sagernet.stubs.UpdateServer
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppUpdateManagerTest {

    init {
        StubServers.start()
    }

    /**
     * The launcher's check at start finds the stub's newer build; "update now" queues the APK, and the test does the
     * download manager's part: it writes [bytes] (or the served file) where asked and broadcasts the completion.
     */
    private fun downloadAtStart(bytes: ByteArray? = null): ActivityController<MainActivity> {
        signIn("user@example.com")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // Lets the app's check on whether it may request package installs pass.
        shadowOf(main.packageManager).setCanRequestPackageInstalls(true)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val downloads = main.getSystemService(DownloadManager::class.java)
        waitFor { shadowOf(downloads).requestCount > 0 }
        // Takes the id of the latest request as count - 1, so ids are counted from 0.
        val id = shadowOf(downloads).requestCount - 1L
        val request = shadowOf(shadowOf(downloads).getRequest(id))
        // The default case fetches what the request's URI serves, so the app gets the real release
        // bytes.
        val served = OkHttpClient().newCall(Request.Builder().url(request.uri.toString()).build()).execute().body!!.bytes()
        File(request.destination.path!!).writeBytes(bytes ?: served)
        // The status is set before the broadcast so that the app finds the download successful
        // when it handles the completion.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        main.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // The wait ends once more than one toast has shown or an activity has been started.
        waitFor { ShadowToast.shownToastCount() > 1 || shadowOf(main).peekNextStartedActivity() != null }
        return controller
    }

    @Test
    fun newerVersionIsDownloadedCheckedAndHandedToTheInstaller() {
        val main = downloadAtStart()
        val install = shadowOf(main.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("io.nekohasekai.sagernet.fileprovider", install.data!!.authority)
        // Back from the installer, the app does not open it again.
        main.pause().resume()
        assertNull(shadowOf(main.get()).nextStartedActivity)
    }

    @Test
    fun badChecksumIsRefused() {
        val main = downloadAtStart("not the release".toByteArray()).get()
        assertEquals("更新文件无效", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)
        // The refused download is expected to be gone from the app's external Download folder.
        assertFalse(File(main.getExternalFilesDir("Download"), "app-update-2.1.5.apk").exists())
    }

    @Test
    fun olderVersionOnManualCheckIsNoUpdate() {
        // The stub's version code is set to 245, which is expected to be below this build's.
        // finally resets it to BuildConfig.VERSION_CODE for the later tests.
        UpdateServer.versionCode = 245
        try {
            signIn("user@example.com")
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            main.displayFragmentWithId(R.id.nav_my)
            waitFor { "检查更新" in main.texts }
            main.click("检查更新")
            waitFor { ShadowToast.getTextOfLatestToast() == "当前已是最新版本" }
            // No dialog means that neither the start-up check nor the manual one offered an
            // update.
            assertNull(ShadowDialog.getLatestDialog())
        } finally {
            UpdateServer.versionCode = BuildConfig.VERSION_CODE
        }
    }
}
