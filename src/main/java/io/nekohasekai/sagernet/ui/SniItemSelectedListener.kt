/*
 * Saves an SNI chosen from a spinner for one node through the service API, inside a service
 * operation, and reconnects when the host was connected.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import android.widget.AdapterView

import org.json.JSONArray
import org.json.JSONObject

class SniItemSelectedListener(
    private val options: JSONArray,
    private val current: String,
    private val service: FunmegoNewService,
    private val settingsNode: String,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val sni = options.getJSONObject(position).getString("sni")
        // Skips reselecting the current SNI, choices made while busy, and choices for a node the
        // service no longer shows.
        if (sni == current || service.working || service.node != settingsNode) return
        service.cancelAuto()
        // Read before dismissing settings so the reconnect decision reflects the state at
        // selection time.
        val shouldReconnect = service.host.connected()
        service.settings?.dismiss()
        service.operate {
            service.api("sni/select", JSONObject().put("node_id", settingsNode).put("sni", sni))
            if (shouldReconnect) service.connectCurrent()
            service.message = if (shouldReconnect) "设置已保存并重连" else "设置已保存，下次连接生效"
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
