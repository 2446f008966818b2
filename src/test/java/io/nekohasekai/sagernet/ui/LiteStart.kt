package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.EditText
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.auth.AuthActivity
import io.nekohasekai.sagernet.stubs.StubServers
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the lite client (README: Start), not a test: `mvn -o test -Dtest=LiteStart [-Dlite.email=user@example.com]`.
 * With the stub servers up it launches MainActivity, follows it to the screen it opens (signing in through the form
 * when lite.email names an account of stubs/accounts.txt), prints that screen's texts and draws it to
 * target/lite-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiteStart {

    @Test
    fun start() {
        StubServers.start()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var screen: Activity = shadowOf(main).nextStartedActivity
            ?.let { Robolectric.buildActivity(AuthActivity::class.java, it).setup().get() } ?: main
        val email = System.getProperty("lite.email")
        if (email != null && screen.findViewById<EditText>(R.id.emailInput) != null) {
            screen.findViewById<EditText>(R.id.emailInput).setText(email)
            screen.findViewById<EditText>(R.id.passwordInput).setText(StubServers.accounts.first { it[0] == email }[1])
            screen.click("登录")
            waitFor { screen.isFinishing }
            screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            runCatching { waitFor { "当前套餐" in screen.texts.joinToString() || "暂无可用套餐" in screen.texts } }
        }
        println("${screen.javaClass.simpleName}: ${screen.texts}")
        runCatching {
            val view = screen.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/lite-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.onSuccess { println("screenshot: target/lite-start.png") }.onFailure { println("no screenshot: $it") }
    }
}
