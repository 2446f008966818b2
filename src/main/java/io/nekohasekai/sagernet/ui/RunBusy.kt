/*
 * Runs a blocking task that returns a string on the IO dispatcher, tied to the activity's
 * lifecycle. Any exception is captured, and the outcome is shown on the main thread.
 */
package io.nekohasekai.sagernet.ui

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun FunmegoActivity.runBusy(block: () -> String) {
    lifecycleScope.launch(Dispatchers.IO) {
        val result = runCatching(block)
        withContext(Dispatchers.Main) { showBusyResult(result) }
    }
}
