/*
 * Checks PurchaseWebViewActivity in both cases. With a session it loads the panel and, once the
 * page finishes, evaluates a script carrying the session's authData and the target. Without a
 * session it finishes and starts AuthActivity.
 */
package io.nekohasekai.sagernet.ui

import android.webkit.WebView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.auth.AuthActivity
import io.nekohasekai.sagernet.auth.PurchaseWebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PurchaseWebViewActivityTest {

    @Test
    fun loadsThePanelAndInjectsTheSession() {
        val session = signIn("user@example.com")
        val activity = Robolectric.buildActivity(PurchaseWebViewActivity::class.java).setup().get()
        val web = shadowOf(activity.findViewById<WebView>(R.id.purchase_webview))
        assertEquals("https://panel.example/", web.lastLoadedUrl)
        // Robolectric loads no page, so onPageFinished is called by hand to trigger the script.
        web.webViewClient.onPageFinished(activity.findViewById(R.id.purchase_webview), "https://panel.example/")
        val script = web.lastEvaluatedJavascript
        // The target is quoted into the script, where org.json escapes its slashes.
        assertTrue(session.authData in script && "#\\/dashboard" in script)
    }

    @Test
    fun withoutSessionSendsTheUserToSignIn() {
        val activity = Robolectric.buildActivity(PurchaseWebViewActivity::class.java).setup().get()
        // Nothing is signed in here, so setup alone has to finish the activity.
        assertTrue(activity.isFinishing)
        assertEquals(AuthActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
