/*
 * Reacts to a report being picked from a list of local diagnostics files: it recolors the row,
 * asks newService to make that file active in the activity's lifecycle scope, and redraws the
 * diagnostics page only when it is showing.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.launch

class DiagnosticsReportListener(
    private val reports: List<File>,
    private val activity: FunmegoActivity,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        (view as? TextView)?.setTextColor(ProMobileUi.ink)
        val file = reports[position]
        // Picking the report that is already active returns early, with no service call or redraw.
        if (file.name == activity.newService.localReportName()) return
        activity.lifecycleScope.launch {
            try {
                activity.newService.selectLocalReport(file.name)
                if (activity.proPageKey == "diagnostics") activity.showDiagnosticsPage()
            } catch (e: Exception) {
                activity.toast(e.message ?: "读取失败")
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
