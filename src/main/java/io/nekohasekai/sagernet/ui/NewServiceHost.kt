/*
 * Adapts the activity to the FunmegoNewService host callbacks. Account display, sign-out, connect
 * and disconnect go to the activity's own methods, and the state queries read its connection
 * fields.
 */
package io.nekohasekai.sagernet.ui

import org.json.JSONObject

internal fun FunmegoActivity.newServiceHost(): FunmegoNewService.Host =
    object : FunmegoNewService.Host {
        override fun account(email: String, balance: String) =
            showLoggedIn(email, balance)

        override fun signedOut(message: String) = showLoggedOut(message)

        override suspend fun legacyLogin(email: String, password: String) =
            newService.currentBalance()

        override suspend fun connect(
            response: JSONObject,
            token: String,
            node: String,
            protocol: String,
        ) {
            connectNewService(
                response,
                token,
                node,
                protocol,
            )
        }

        override fun disconnect() = this@newServiceHost.disconnect()

        override fun connected() = actualServiceConnected()

        // This is true only while the state is CONNECTING, so a connected or idle state gives
        // false.
        override fun connecting() = connectionState == FunmegoConnectionState.CONNECTING

        override fun showPage(page: String) = openToolPanel(page)

        override fun diagnosticsChanged() {
            // Diagnostics are redrawn only when that page is the one on screen, so other panels
            // are left alone.
            if (proPageKey == "diagnostics") showDiagnosticsPage()
        }
    }
