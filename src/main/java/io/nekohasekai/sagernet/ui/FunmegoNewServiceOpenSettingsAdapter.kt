/*
 * A spinner adapter over a string list that uses the platform simple spinner layouts, with 12sp
 * text in both the closed view and the dropdown rows.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class FunmegoNewServiceOpenSettingsAdapter internal constructor(items: List<String>, context: Context) : ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items) {
    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    override fun getView(position: Int, reuse: View?, parent: ViewGroup): View {
        // The cast depends on the platform simple spinner layouts having a TextView root. The
        // one-argument setTextSize uses sp units.
        val view = super.getView(position, reuse, parent) as TextView
        view.setTextSize(12.0f)
        return view
    }

    override fun getDropDownView(position: Int, reuse: View?, parent: ViewGroup): View {
        val view = super.getDropDownView(position, reuse, parent) as TextView
        view.setTextSize(12.0f)
        return view
    }
}
