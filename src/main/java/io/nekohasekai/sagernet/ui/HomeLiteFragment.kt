/*
 * Drives a simplified home screen that shows the selected proxy profile, the proxy mode, the
 * connection state and the account's plan, using views looked up once in onViewCreated. Taps on
 * the line card, renew, connect and the menu are routed to the hosting MainActivity.
 * refreshHomeHeader redraws the line, mode and connection sections, and runs again whenever
 * ProfileManager reports a profile added, updated or removed. refreshHomeSpeed replaces the line
 * subtitle with transfer rates while connected. The plan card is filled by one asynchronous
 * subscribe request, whose outcome selects which bind method runs.
 */
package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.format.Formatter
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.aidl.TrafficData
import io.nekohasekai.sagernet.auth.AuthRepository
import io.nekohasekai.sagernet.auth.AuthSessionStore
import io.nekohasekai.sagernet.auth.AuthSubscribeResult
import io.nekohasekai.sagernet.auth.AuthUserStatus
import io.nekohasekai.sagernet.auth.PurchaseWebViewActivity
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.LiteProxyMode
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnLifecycleDispatcher
import kotlinx.coroutines.Job

/**
 * Registered as a ProfileManager listener from onViewCreated until onDestroyView, so profile
 * callbacks reach refreshHomeHeader only while this view exists.
 */
class HomeLiteFragment : ToolbarFragment(R.layout.layout_home_lite), ProfileManager.Listener {

    /**
     * Created lazily on the first loadUserStatus call, not when the fragment is constructed.
     */
    private val authRepository by lazy { AuthRepository() }

    /**
     * The view fields stay nullable because they are assigned in onViewCreated. connectButton and
     * currentLineMeta also act as the "view is alive" checks for the two public refresh methods.
     */
    private var currentLineName: TextView? = null
    private var currentLineMeta: TextView? = null
    private var planName: TextView? = null
    private var planPercent: TextView? = null
    private var planUsage: TextView? = null
    private var planExpire: TextView? = null
    private var planProgress: LinearProgressIndicator? = null
    private var renewButton: MaterialButton? = null
    private var proxyModeName: TextView? = null
    private var proxyModeMeta: TextView? = null
    private var connectionStatus: TextView? = null
    private var connectButton: MaterialButton? = null
    private var currentLineCard: MaterialCardView? = null
    private var proxyModeCard: MaterialCardView? = null
    /**
     * Holds the in-flight subscribe request so that a new load or onDestroyView can cancel it.
     */
    private var statusJob: Job? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setTitle(R.string.app_name)
        toolbar.inflateMenu(R.menu.home_lite_menu)
        toolbar.setOnMenuItemClickListener(::onMenuItemClick)

        planName = view.findViewById(R.id.lite_plan_name)
        planPercent = view.findViewById(R.id.lite_plan_percent)
        planUsage = view.findViewById(R.id.lite_plan_usage)
        planExpire = view.findViewById(R.id.lite_plan_expire)
        planProgress = view.findViewById(R.id.lite_plan_progress)
        renewButton = view.findViewById(R.id.lite_renew_button)
        currentLineCard = view.findViewById(R.id.lite_current_line_card)
        currentLineName = view.findViewById(R.id.lite_current_line_name)
        currentLineMeta = view.findViewById(R.id.lite_current_line_meta)
        proxyModeCard = view.findViewById(R.id.lite_proxy_mode_card)
        proxyModeName = view.findViewById(R.id.lite_proxy_mode_name)
        proxyModeMeta = view.findViewById(R.id.lite_proxy_mode_meta)
        connectionStatus = view.findViewById(R.id.lite_connection_status)
        connectButton = view.findViewById(R.id.lite_connect_button)

        // Opening the purchase page, the group list and toggling the connection are all delegated
        // to MainActivity. The casts assume the fragment is hosted there.
        renewButton?.setOnClickListener {
            (requireActivity() as MainActivity).openPurchasePage()
        }

        currentLineCard?.setOnClickListener {
            (requireActivity() as MainActivity).displayFragmentWithId(R.id.nav_group)
        }

        proxyModeCard?.setOnClickListener {
            showProxyModeDialog()
        }

        connectButton?.setOnClickListener {
            (requireActivity() as MainActivity).toggleConnection()
        }

        // The listener is registered before the first refresh, so a profile change from here on
        // also triggers a redraw.
        ProfileManager.addListener(this)
        refreshHomeHeader()
        // Runs after every plan view is found, because the bind methods it calls write into them.
        loadUserStatus()
    }

    /**
     * The pending status request is cancelled and the listener removed. Neither should touch this
     * view after it is gone; a callback already queued finds the guarded views null and returns.
     */
    override fun onDestroyView() {
        statusJob?.cancel()
        ProfileManager.removeListener(this)
        connectButton = null
        currentLineMeta = null
        super.onDestroyView()
    }

    /**
     * Defaults to the stored service state for callers that have no fresh state to pass. The early
     * return makes this a no-op before onViewCreated and after onDestroyView.
     */
    fun refreshHomeHeader(state: BaseService.State = DataStore.serviceState) {
        if (connectButton == null) return

        bindCurrentLine()
        bindProxyMode()

        // Connecting and Stopping disable the button so no toggle is sent mid-transition. Idle and
        // Stopped share the unprotected look with an enabled Connect button.
        when (state) {
            BaseService.State.Connected -> {
                connectionStatus?.setText(R.string.home_connection_connected)
                tintStatus(R.color.womenglian_success)
                connectButton?.setText(R.string.home_disconnect)
                connectButton?.isEnabled = true
            }
            BaseService.State.Connecting -> {
                connectionStatus?.setText(R.string.home_connection_connecting)
                tintStatus(R.color.womenglian_brand_blue)
                connectButton?.setText(R.string.home_connecting)
                connectButton?.isEnabled = false
            }
            BaseService.State.Stopping -> {
                connectionStatus?.setText(R.string.home_connection_stopping)
                tintStatus(R.color.womenglian_warning)
                connectButton?.setText(R.string.home_disconnecting)
                connectButton?.isEnabled = false
            }
            BaseService.State.Idle, BaseService.State.Stopped -> {
                connectionStatus?.setText(R.string.home_connection_unprotected)
                tintStatus(R.color.womenglian_lite_muted)
                connectButton?.setText(R.string.home_connect)
                connectButton?.isEnabled = true
            }
        }
    }

    /**
     * Sizes are rendered with Formatter.formatFileSize into the speed format string, overwriting
     * the profile type that bindCurrentLine put in the subtitle.
     */
    fun refreshHomeSpeed(txRate: Long, rxRate: Long) {
        if (currentLineMeta == null) return
        // When not connected the call is ignored, so the subtitle keeps showing the profile type.
        if (!DataStore.serviceState.connected) return
        // With no selected profile the previous texts are left untouched.
        val profile = ProfileManager.getProfile(DataStore.selectedProxy) ?: return
        currentLineMeta?.text = getString(
            R.string.lite_speed_format,
            Formatter.formatFileSize(requireContext(), txRate),
            Formatter.formatFileSize(requireContext(), rxRate)
        )
        // The name is rewritten too, so it follows a profile that was renamed while traffic
        // updates keep arriving.
        currentLineName?.text = profile.displayName()
    }

    /**
     * Returns true for the three handled items and false for any other id, letting the toolbar
     * treat the click as unhandled.
     */
    private fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_lite_announcement -> {
                startActivity(Intent(requireContext(), AnnouncementActivity::class.java))
                return true
            }
            R.id.action_lite_support -> {
                startActivity(PurchaseWebViewActivity.createSupportIntent(requireContext()))
                return true
            }
            R.id.action_lite_my -> {
                (requireActivity() as MainActivity).displayFragmentWithId(R.id.nav_my)
                return true
            }
        }
        return false
    }

    /**
     * Any earlier request is cancelled first, so at most one result is bound at a time. Without a
     * stored session the card shows the login prompt and no network call is made.
     */
    private fun loadUserStatus() {
        statusJob?.cancel()
        val session = AuthSessionStore(requireContext()).currentSession()
        if (session == null) {
            bindLoginRequired()
            return
        }

        bindStatusLoading()
        // The request runs inside the job from runOnLifecycleDispatcher. Views are touched only
        // after switching back with onMainDispatcher.
        statusJob = runOnLifecycleDispatcher {
            val result = authRepository.getSubscribe(session.authData)
            onMainDispatcher {
                // A result that arrives after the fragment is detached is dropped instead of
                // calling getString or requireContext.
                if (!isAdded) return@onMainDispatcher
                when (result) {
                    is AuthSubscribeResult.Success -> {
                        bindStatus(AuthUserStatus.from(result.data))
                    }
                    is AuthSubscribeResult.Failure -> {
                        bindStatusFailure()
                    }
                    // A network error gets the same retry texts as a server-side failure.
                    AuthSubscribeResult.NetworkError -> {
                        bindStatusFailure()
                    }
                }
            }
        }
    }

    /**
     * With no selected profile the card shows a "no node" title and a prompt to choose a line.
     */
    private fun bindCurrentLine() {
        val profile = ProfileManager.getProfile(DataStore.selectedProxy)
        if (profile == null) {
            currentLineName?.setText(R.string.home_no_node)
            currentLineMeta?.setText(R.string.lite_choose_line)
            return
        }
        currentLineName?.text = profile.displayName()
        currentLineMeta?.text = profile.displayType()
    }

    /**
     * Each branch clears the indeterminate mode first, so the loading animation from
     * bindStatusLoading stops.
     */
    private fun bindStatus(status: AuthUserStatus) {
        planProgress?.isIndeterminate = false
        if (!status.hasAvailablePlan) {
            bindNoPlan()
            return
        }

        // A max of 1000 lets the permille value be used directly. For example, 250 permille fills
        // a quarter of the bar.
        planProgress?.max = 1000
        // The bar shows the used share, while planPercent shows the remaining share as text.
        planProgress?.setProgress(status.usedProgressPermille)
        planName?.text = getString(R.string.home_status_plan_format, status.planName)
        planPercent?.text = getString(R.string.lite_plan_remaining_percent, status.remainingPercentLabel())
        planUsage?.text = getString(
            R.string.lite_plan_usage_format,
            LiteUi.formatTraffic(status.usedBytes),
            LiteUi.formatTraffic(status.totalBytes)
        )
        planExpire?.text = LiteUi.formatExpire(requireContext(), status.expiredAtMillis)
    }

    /**
     * Only the indeterminate flag and the texts change here. The max set by an earlier bind is
     * left as it was.
     */
    private fun bindStatusLoading() {
        planProgress?.isIndeterminate = true
        planName?.setText(R.string.home_status_loading)
        planPercent?.setText(R.string.home_status_refreshing)
        planUsage?.setText(R.string.home_status_loading_hint)
        planExpire?.setText(R.string.home_status_expire_empty)
    }

    /**
     * The bar is emptied with setProgress(0). Its max is not reset.
     */
    private fun bindStatusFailure() {
        planProgress?.isIndeterminate = false
        planProgress?.setProgress(0)
        planName?.setText(R.string.home_status_load_failed)
        planPercent?.setText(R.string.home_status_retry)
        planUsage?.setText(R.string.home_status_retry_hint)
        planExpire?.setText(R.string.home_status_expire_empty)
    }

    /**
     * The same layout as bindLoginRequired, but with purchase texts. "--" fills the
     * remaining-percent slot because there is no plan to measure.
     */
    private fun bindNoPlan() {
        planProgress?.isIndeterminate = false
        planProgress?.max = 1000
        planProgress?.setProgress(0)
        planName?.setText(R.string.home_status_no_plan)
        planPercent?.setText(getString(R.string.lite_plan_remaining_percent, "--"))
        planUsage?.setText(R.string.home_status_purchase_hint)
        planExpire?.setText(R.string.home_status_expire_empty)
    }

    /**
     * Shown when no session exists. The bar is reset to 0 of 1000, and "--" stands in for the
     * percentage.
     */
    private fun bindLoginRequired() {
        planProgress?.isIndeterminate = false
        planProgress?.max = 1000
        planProgress?.setProgress(0)
        planName?.setText(R.string.home_status_login_required)
        planPercent?.setText(getString(R.string.lite_plan_remaining_percent, "--"))
        planUsage?.setText(R.string.home_status_login_hint)
        planExpire?.setText(R.string.home_status_expire_empty)
    }

    /**
     * Exhaustive over both modes, so a new LiteProxyMode constant would stop this from compiling
     * until it gets labels.
     */
    private fun bindProxyMode() {
        when (DataStore.liteProxyMode) {
            LiteProxyMode.RULE -> {
                proxyModeName?.setText(R.string.lite_proxy_mode_rule)
                proxyModeMeta?.setText(R.string.lite_proxy_mode_rule_hint)
            }
            LiteProxyMode.GLOBAL -> {
                proxyModeName?.setText(R.string.lite_proxy_mode_global)
                proxyModeMeta?.setText(R.string.lite_proxy_mode_global_hint)
            }
        }
    }

    /**
     * Tints the background of the status label, not its text. The colour resource is resolved
     * against the current context.
     */
    private fun tintStatus(colorRes: Int) {
        connectionStatus?.backgroundTintList =
            ColorStateList.valueOf(requireContext().getColor(colorRes))
    }

    private fun showProxyModeDialog() {
        // Labels are built in the same order as values(), so the index the dialog reports maps
        // back through modes[index]. The current mode's index preselects its row.
        val modes = LiteProxyMode.values()
        val current = DataStore.liteProxyMode
        val labels = modes.map { mode ->
            when (mode) {
                LiteProxyMode.RULE -> getString(R.string.lite_proxy_mode_rule)
                LiteProxyMode.GLOBAL -> getString(R.string.lite_proxy_mode_global)
            }
        }.toTypedArray()
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.lite_proxy_mode)
            .setSingleChoiceItems(labels, modes.indexOf(current)) { dialog, index ->
                dialog.dismiss()
                handleProxyModeSelected(modes[index])
            }
            .show()
    }

    /**
     * Re-choosing the current mode does nothing. While connected, the change waits for
     * confirmation and then reconnects. While started but not yet connected, only a "processing"
     * snackbar appears and nothing is saved. Otherwise the mode is stored without restarting.
     */
    private fun handleProxyModeSelected(mode: LiteProxyMode) {
        if (mode == DataStore.liteProxyMode) return
        if (DataStore.serviceState.connected) {
            MaterialAlertDialogBuilder(requireContext())
                .setMessage(R.string.lite_proxy_mode_reconnect_message)
                .setPositiveButton(R.string.lite_proxy_mode_continue) { _, _ ->
                    applyProxyMode(mode, reloadIfConnected = true)
                }
                .setNegativeButton(R.string.lite_proxy_mode_cancel, null)
                .show()
            return
        }

        if (DataStore.serviceState.started) {
            (requireActivity() as MainActivity).snackbar(R.string.home_processing).show()
            return
        }

        applyProxyMode(mode, reloadIfConnected = false)
    }

    /**
     * The mode is saved before the label is rebound, so bindProxyMode reads the new value. The
     * restart runs only when the caller asks for it.
     */
    private fun applyProxyMode(mode: LiteProxyMode, reloadIfConnected: Boolean) {
        DataStore.liteProxyMode = mode
        bindProxyMode()
        if (reloadIfConnected) {
            (requireActivity() as MainActivity).restartConnectionAfterProfileSwitch()
        }
    }

    /**
     * Listener callbacks are suspend functions. Each one switches to the main dispatcher before
     * redrawing, and refreshHomeHeader's guard covers a view that is already gone.
     */
    override suspend fun onAdd(profile: ProxyEntity) {
        onMainDispatcher { refreshHomeHeader() }
    }

    /**
     * Traffic updates are ignored here. Rates reach this screen only through refreshHomeSpeed.
     */
    override suspend fun onUpdated(data: TrafficData) {
    }

    override suspend fun onUpdated(profile: ProxyEntity, noTraffic: Boolean) {
        onMainDispatcher { refreshHomeHeader() }
    }

    override suspend fun onRemoved(groupId: Long, profileId: Long) {
        onMainDispatcher { refreshHomeHeader() }
    }
}
