package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.nekohasekai.sagernet.auth.AuthLoginResult
import io.nekohasekai.sagernet.auth.AuthRepository
import io.nekohasekai.sagernet.auth.AuthSession
import io.nekohasekai.sagernet.auth.AuthSessionStore
import io.nekohasekai.sagernet.auth.AuthSubscriptionImporter
import io.nekohasekai.sagernet.stubs.StubServers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs the main looper until [done] holds: the stub servers answer on other threads. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The texts a user sees under [view]. */
fun visibleTexts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
}

val Activity.texts get() = visibleTexts(window.decorView)

/** Clicks the clickable view that shows [text]. */
fun Activity.click(text: String) {
    fun find(view: View): View? = when {
        view is TextView && view.isShown && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    var view = checkNotNull(find(window.decorView)) { "no $text in $texts" }
    while (!view.isClickable) view = view.parent as View
    view.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Signs [email] in on the stub panel as AuthActivity does: the session is saved and the subscription imported. It
 * runs off the main thread, which keeps running: listeners of screens still open post to it.
 */
fun signIn(email: String): AuthSession {
    StubServers.start()
    val password = StubServers.accounts.first { it[0] == email }[1]
    val task = CoroutineScope(Dispatchers.IO).async {
        val session = (AuthRepository().login(email, password) as AuthLoginResult.Success).session
        AuthSessionStore(RuntimeEnvironment.getApplication()).apply {
            save(session)
            markLocalProfilesCleaned(email)
        }
        AuthSubscriptionImporter.sync(AuthRepository(), session)
        session
    }
    waitFor { task.isCompleted }
    return runBlocking { task.await() }
}

/** Starts the launcher; its update check at start finds the stub's newer build, and that dialog is closed. */
fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
    waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
    ShadowDialog.getLatestDialog().dismiss()
}
