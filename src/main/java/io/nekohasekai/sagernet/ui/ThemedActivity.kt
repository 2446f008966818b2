package io.nekohasekai.sagernet.ui

import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar

/**
 * Base of every screen (the app theme comes from the manifest): snackbars on the screen's own anchor.
 */
open class ThemedActivity : AppCompatActivity() {

    fun snackbar(@StringRes textId: Int): Snackbar = snackbar(getText(textId))

    fun snackbar(text: CharSequence): Snackbar = snackbarInternal(text)

    internal open fun snackbarInternal(text: CharSequence): Snackbar {
        return Snackbar.make(findViewById<View>(android.R.id.content), text, Snackbar.LENGTH_LONG)
    }
}
