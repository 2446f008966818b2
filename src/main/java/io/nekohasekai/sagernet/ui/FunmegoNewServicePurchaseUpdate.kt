/*
 * Wraps a FunmegoNewService, several views and a list of strings into a no-argument function, so
 * FunmegoNewService.onPurchaseUpdate can run later with exactly the values captured at construction.
 */
package io.nekohasekai.sagernet.ui

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

class FunmegoNewServicePurchaseUpdate(val topBox: Button, val service: FunmegoNewService, val descriptionButton: Button, val features: List<String>, val fakeProgress: ProgressBar, val openButton: Button, val cardTitle: TextView, val topRow: LinearLayout, val emailInput: EditText, val seekBar: SeekBar, val inlineAction: TextView, val codeButton: TextView, val codeText: TextView, val deleteAction: TextView) : Function0<Unit> {
    override fun invoke() {
        // Passes every captured value through unchanged, in constructor order. The function keeps
        // no other state.
        FunmegoNewService.onPurchaseUpdate(topBox, service, descriptionButton, features, fakeProgress, openButton, cardTitle, topRow, emailInput, seekBar, inlineAction, codeButton, codeText, deleteAction)
    }
}
