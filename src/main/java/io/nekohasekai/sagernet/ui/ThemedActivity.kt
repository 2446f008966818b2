package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import io.nekohasekai.sagernet.R

/**
 * Base of every screen: applies the app theme and shows snackbars on the screen's own anchor.
 */
open class ThemedActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_SagerNet)
        super.onCreate(savedInstanceState)
    }

    fun snackbar(@StringRes textId: Int): Snackbar = snackbar(getText(textId))

    fun snackbar(text: CharSequence): Snackbar = snackbarInternal(text)

    internal open fun snackbarInternal(text: CharSequence): Snackbar {
        return Snackbar.make(findViewById<View>(android.R.id.content), text, Snackbar.LENGTH_LONG)
    }
}
