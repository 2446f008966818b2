/*
 * Shows the signed-in user's email and current plan on an account screen, and sends each menu row
 * to the purchase page, a browser tab, settings, an update check or a logout prompt. onViewCreated
 * finds the views, wires the clicks, then calls bindEmail and loadUserStatus. loadUserStatus reads
 * the stored session, fetches the subscription and, on the main dispatcher, passes the result to
 * one bind function. Every bind function writes the same plan views, so whichever runs last
 * decides what is shown.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.auth.AuthRepository
import io.nekohasekai.sagernet.auth.AuthSessionStore
import io.nekohasekai.sagernet.auth.AuthSubscribeResult
import io.nekohasekai.sagernet.auth.AuthUserStatus
import io.nekohasekai.sagernet.ktx.launchCustomTab
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnLifecycleDispatcher
import kotlinx.coroutines.Job

class MyLiteFragment : ToolbarFragment(R.layout.layout_my_lite) {

    private val authRepository by lazy { AuthRepository() }
    /**
     * Holds the running status fetch so that a new load or onDestroyView can cancel it.
     */
    private var statusJob: Job? = null
    private lateinit var email: TextView
    private lateinit var planName: TextView
    private lateinit var planUsage: TextView
    private lateinit var planExpire: TextView
    private lateinit var planProgress: LinearProgressIndicator
    private lateinit var renewButton: MaterialButton

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setTitle(R.string.lite_my_title)
        email = view.findViewById(R.id.my_email)
        planName = view.findViewById(R.id.my_plan_name)
        planUsage = view.findViewById(R.id.my_plan_usage)
        planExpire = view.findViewById(R.id.my_plan_expire)
        planProgress = view.findViewById(R.id.my_plan_progress)
        renewButton = view.findViewById(R.id.my_renew_button)
        // The cast assumes the host is MainActivity; any other host throws ClassCastException on
        // click.
        renewButton.setOnClickListener {
            (requireActivity() as MainActivity).openPurchasePage()
        }

        view.findViewById<View>(R.id.my_orders).setOnClickListener {
            openPanel()
        }
        view.findViewById<View>(R.id.my_account).setOnClickListener {
            openPanel()
        }
        view.findViewById<View>(R.id.my_settings).setOnClickListener {
            (requireActivity() as MainActivity).displayFragment(SettingsFragment())
        }
        view.findViewById<View>(R.id.my_invite).setOnClickListener {
            openPanel()
        }
        view.findViewById<View>(R.id.my_wallet).setOnClickListener {
            openPanel()
        }
        view.findViewById<View>(R.id.my_telegram).setOnClickListener {
            requireContext().launchCustomTab("https://members.example/")
        }
        view.findViewById<View>(R.id.my_check_update).setOnClickListener {
            AppUpdateManager.checkForUpdates(requireActivity() as ThemedActivity, true)
        }
        view.findViewById<View>(R.id.my_website).setOnClickListener {
            openPanel()
        }
        view.findViewById<View>(R.id.my_logout).setOnClickListener {
            confirmLogout()
        }

        bindEmail()
        loadUserStatus()
    }

    override fun onDestroyView() {
        // Cancelling before super stops a late fetch from writing into the views of a destroyed
        // layout.
        statusJob?.cancel()
        super.onDestroyView()
    }

    private fun bindEmail() {
        val session = AuthSessionStore(requireContext()).currentSession()
        // A null session, a null email or a blank email all fall back to the login-required text,
        // so an email of "  " shows that prompt.
        email.text = session?.email?.takeIf { it.isNotBlank() }
            ?: getString(R.string.home_status_login_required)
    }

    private fun bindLoading() {
        // Indeterminate mode animates without a value while the request runs; each other bind
        // function switches it back off.
        planProgress.isIndeterminate = true
        planName.setText(R.string.home_status_loading)
        planUsage.setText(R.string.home_status_loading_hint)
        planExpire.setText(R.string.home_status_expire_empty)
    }

    private fun bindStatus(status: AuthUserStatus) {
        planProgress.isIndeterminate = false
        // Checked before any progress is set, so a status without a plan shows the no-plan texts
        // at zero.
        if (!status.hasAvailablePlan) {
            bindNoPlan()
            return
        }
        // progress is expressed in permille
        planProgress.max = 1000
        // Read against a max of 1000, so a value of 250 fills a quarter of the bar.
        planProgress.progress = status.usedProgressPermille
        planName.text = getString(R.string.home_status_plan_format, status.planName)
        planUsage.text = getString(
            R.string.lite_plan_usage_format,
            LiteUi.formatTraffic(status.usedBytes),
            LiteUi.formatTraffic(status.totalBytes),
        )
        planExpire.text = LiteUi.formatExpire(requireContext(), status.expiredAtMillis)
    }

    private fun bindFailure() {
        planProgress.isIndeterminate = false
        // Max is set again so the zero reading uses the same scale whichever bind function ran
        // before.
        planProgress.max = 1000
        planProgress.progress = 0
        planName.setText(R.string.home_status_load_failed)
        planUsage.setText(R.string.home_status_retry_hint)
        planExpire.setText(R.string.home_status_expire_empty)
    }

    private fun bindNoPlan() {
        planProgress.isIndeterminate = false
        planProgress.max = 1000
        planProgress.progress = 0
        planName.setText(R.string.home_status_no_plan)
        planUsage.setText(R.string.home_status_purchase_hint)
        planExpire.setText(R.string.home_status_expire_empty)
    }

    private fun bindLoginRequired() {
        planProgress.isIndeterminate = false
        planProgress.max = 1000
        planProgress.progress = 0
        planName.setText(R.string.home_status_login_required)
        planUsage.setText(R.string.home_status_login_hint)
        planExpire.setText(R.string.home_status_expire_empty)
    }

    private fun loadUserStatus() {
        // Cancelling the earlier fetch first keeps two overlapping loads from binding out of
        // order.
        statusJob?.cancel()
        val session = AuthSessionStore(requireContext()).currentSession()
        // With no session, no request is made and the login-required state shows at once.
        if (session == null) {
            bindLoginRequired()
            return
        }
        bindLoading()
        statusJob = runOnLifecycleDispatcher {
            val result = authRepository.getSubscribe(session.authData)
            onMainDispatcher {
                // The fragment may be detached when the request returns, and the bind functions'
                // getString and requireContext calls would then throw, so the result is dropped.
                if (!isAdded) return@onMainDispatcher
                // Failure and NetworkError share one display.
                when (result) {
                    is AuthSubscribeResult.Success -> bindStatus(AuthUserStatus.from(result.data))
                    is AuthSubscribeResult.Failure,
                    AuthSubscribeResult.NetworkError -> bindFailure()
                }
            }
        }
    }

    private fun openPanel() {
        // The orders, account, invite, wallet and website rows all open this same tab.
        requireContext().launchCustomTab("https://members.example/")
    }

    private fun confirmLogout() {
        // Logout runs only from the positive button; cancel just closes the dialog.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.menu_logout)
            .setMessage(R.string.lite_logout_confirm)
            .setPositiveButton(R.string.menu_logout) { _, _ ->
                (requireActivity() as MainActivity).logout()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
