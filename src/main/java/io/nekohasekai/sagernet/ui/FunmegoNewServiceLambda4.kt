/*
 * Wraps a FunmegoNewService, several views and a list of strings into a no-argument function, so
 * FunmegoNewService.onLambda4 can run later with exactly the values captured at construction.
 */
package io.nekohasekai.sagernet.ui

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

class FunmegoNewServiceLambda4(val `$topBox`: Button, val `this$0`: FunmegoNewService, val `$descriptionButton`: Button, val `$features`: List<String>, val `$fakeProgress`: ProgressBar, val `$openButton`: Button, val `$cardTitle`: TextView, val `$topRow`: LinearLayout, val `$emailInput`: EditText, val `$seekBar`: SeekBar, val `$inlineAction`: TextView, val `$codeButton`: TextView, val `$codeText`: TextView, val `$deleteAction`: TextView) : Function0<Unit> {
    override fun invoke() {
        // Passes every captured value through unchanged, in constructor order. The function keeps
        // no other state.
        FunmegoNewService.onLambda4(`$topBox`, `this$0`, `$descriptionButton`, `$features`, `$fakeProgress`, `$openButton`, `$cardTitle`, `$topRow`, `$emailInput`, `$seekBar`, `$inlineAction`, `$codeButton`, `$codeText`, `$deleteAction`)
    }
}
