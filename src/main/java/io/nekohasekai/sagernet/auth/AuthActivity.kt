/*
 * Gates entry to the main screen behind an account login. With a stored login, onCreate and
 * onNewIntent skip the form, clear local profiles once per email, re-import the subscription only
 * after such a clear, and forward to MainActivity. Otherwise the form passes email and password to
 * AuthRepository, and a success clears, saves, marks and syncs before forwarding. createIntent
 * stores an incoming intent's action and data as extras so that openMainActivity can replay them.
 */
package io.nekohasekai.sagernet.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.databinding.ActivityAuthBinding
import io.nekohasekai.sagernet.ktx.launchCustomTab
import io.nekohasekai.sagernet.ui.MainActivity
import io.nekohasekai.sagernet.ui.ThemedActivity
import kotlinx.coroutines.launch

class AuthActivity : ThemedActivity() {

    companion object {

        private const val EXTRA_REDIRECT_ACTION = "redirect_action"
        private const val EXTRA_REDIRECT_DATA = "redirect_data"
        private const val REGISTER_URL = "https://auth.example/#/register"

        /**
         * Copies only the action and data string of the given intent; a null intent or null fields
         * add no extra, so MainActivity is then started without them.
         */
        fun createIntent(context: Context, intent: Intent? = null): Intent {
            return Intent(context, AuthActivity::class.java).apply {
                intent?.action?.let { putExtra(EXTRA_REDIRECT_ACTION, it) }
                intent?.dataString?.let { putExtra(EXTRA_REDIRECT_DATA, it) }
            }
        }

    }

    private lateinit var binding: ActivityAuthBinding
    private lateinit var sessionStore: AuthSessionStore
    private val repository = AuthRepository()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned before the login check because onNewIntent and login both read it; binding is
        // inflated only on the form path, so setLoading and snackbarInternal would fail on the
        // auto-forward path.
        sessionStore = AuthSessionStore(this)
        if (sessionStore.hasLogin()) {
            lifecycleScope.launch {
                val session = sessionStore.currentSession()
                val email = sessionStore.email
                // Sync runs only when this call has just cleared profiles and a session exists; an
                // account that is already cleaned goes straight to the main screen.
                if (ensureLocalProfilesIsolated(email) && session != null) {
                    showSubscriptionMessage(AuthSubscriptionImporter.sync(repository, session))
                }
                openMainActivity()
            }
            // Leaves binding unset and no layout shown; the coroutine finishes the activity.
            return
        }
        binding = ActivityAuthBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.loginButton.setOnClickListener { login() }
        binding.registerButton.setOnClickListener { launchCustomTab(this, REGISTER_URL) }
        binding.passwordInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                login()
                true
            } else {
                false
            }
        }

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Set first so that openMainActivity reads the redirect extras from the newest intent.
        setIntent(intent)
        // The isInitialized check covers an intent that arrives before the store exists; without a
        // login, the form stays as it is.
        if (::sessionStore.isInitialized && sessionStore.hasLogin()) {
            lifecycleScope.launch {
                val session = sessionStore.currentSession()
                val email = sessionStore.email
                if (ensureLocalProfilesIsolated(email) && session != null) {
                    showSubscriptionMessage(AuthSubscriptionImporter.sync(repository, session))
                }
                openMainActivity()
            }
        }
    }

    override fun snackbarInternal(text: CharSequence): Snackbar {
        return Snackbar.make(binding.root, text, Snackbar.LENGTH_LONG)
    }

    private fun login() {
        // The email is trimmed but the password is kept as typed, so spaces in it still count.
        val email = binding.emailInput.text?.toString()?.trim().orEmpty()
        val password = binding.passwordInput.text?.toString().orEmpty()
        if (email.isBlank() || password.isBlank()) {
            snackbar(R.string.auth_empty_email_password).show()
            return
        }

        // Disables every input so that a second tap cannot start a parallel login while the
        // request is pending.
        setLoading(true)
        lifecycleScope.launch {
            when (val result = repository.login(email, password)) {
                is AuthLoginResult.Success -> {
                    val savedEmail = sessionStore.email
                    val alreadyCleaned = savedEmail.isNotBlank() &&
                            savedEmail.equals(result.session.email, ignoreCase = true) &&
                            sessionStore.isLocalProfilesCleanedFor(result.session.email)
                    if (!alreadyCleaned) {
                        AuthSubscriptionCleaner.clearLocalProfiles()
                    }
                    // Saving and marking before the sync lets a later start find the session and
                    // skip a repeat clear.
                    sessionStore.save(result.session)
                    sessionStore.markLocalProfilesCleaned(result.session.email)
                    showSubscriptionMessage(AuthSubscriptionImporter.sync(repository, result.session))
                    openMainActivity()
                }

                is AuthLoginResult.Failure -> {
                    // Inputs are re-enabled only on failure; on success the activity finishes
                    // instead.
                    setLoading(false)
                    // A null or blank server message falls back to the generic failure string.
                    snackbar(
                        result.message?.takeIf { it.isNotBlank() }
                            ?: getString(R.string.auth_login_failed)
                    ).show()
                }

                AuthLoginResult.NetworkError -> {
                    setLoading(false)
                    snackbar(R.string.auth_network_error).show()
                }
            }
        }
    }

    // Clears local profiles once per account; returns true only when a clean was performed.
    private suspend fun ensureLocalProfilesIsolated(email: String): Boolean {
        if (email.isBlank()) return false
        if (sessionStore.isLocalProfilesCleanedFor(email)) return false
        AuthSubscriptionCleaner.clearLocalProfiles()
        sessionStore.markLocalProfilesCleaned(email)
        return true
    }

    private fun openMainActivity() {
        // Blank extras are ignored; a non-blank action and data become the target's action and
        // URI.
        startActivity(Intent(this, MainActivity::class.java).also { target ->
            intent.getStringExtra(EXTRA_REDIRECT_ACTION)?.takeIf { it.isNotBlank() }?.let {
                target.action = it
            }
            intent.getStringExtra(EXTRA_REDIRECT_DATA)?.takeIf { it.isNotBlank() }?.let {
                target.data = Uri.parse(it)
            }
        })
        finish()
    }

    private fun setLoading(loading: Boolean) {
        binding.emailInput.isEnabled = !loading
        binding.passwordInput.isEnabled = !loading
        binding.loginButton.isEnabled = !loading
        binding.registerButton.isEnabled = !loading
        binding.loginButton.setText(if (loading) R.string.auth_logging_in else R.string.auth_login)
    }

    private fun showSubscriptionMessage(result: AuthSubscriptionImportResult) {
        // Success shows nothing; each failure kind maps to its own long toast.
        val messageId = when (result) {
            is AuthSubscriptionImportResult.Success -> return
            AuthSubscriptionImportResult.NoAvailablePlan -> R.string.auth_subscribe_no_plan
            AuthSubscriptionImportResult.NoAvailableNodes -> R.string.auth_subscribe_no_nodes
            AuthSubscriptionImportResult.SyncFailed -> R.string.auth_subscribe_sync_failed
        }
        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show()
    }

}
