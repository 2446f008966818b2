package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.view.View
import android.widget.EditText
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore

/**
 * The settings the proxy service and the speed test read: the local proxy port and the number of
 * nodes tested at once.
 */
class SettingsFragment : ToolbarFragment(R.layout.layout_settings) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setTitle(R.string.my_settings)
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_24)
        toolbar.setNavigationOnClickListener {
            (requireActivity() as MainActivity).displayFragmentWithId(R.id.nav_my)
        }
        val port = view.findViewById<EditText>(R.id.settings_mixed_port)
        val concurrent = view.findViewById<EditText>(R.id.settings_test_concurrent)
        port.setText(DataStore.mixedPort.toString())
        concurrent.setText(DataStore.connectionTestConcurrent.toString())
        view.findViewById<View>(R.id.settings_save).setOnClickListener {
            val portSaved = port.text.toString().toIntOrNull()?.takeIf { it in 1..65535 }?.also {
                DataStore.mixedPort = it
            } != null
            val concurrentSaved = concurrent.text.toString().toIntOrNull()?.takeIf { it > 0 }?.also {
                DataStore.connectionTestConcurrent = it
            } != null
            (requireActivity() as MainActivity).snackbar(
                if (portSaved && concurrentSaved) R.string.settings_saved else R.string.settings_refused
            ).show()
        }
    }
}
