package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.os.Bundle
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.auth.AuthActivity
import io.nekohasekai.sagernet.auth.AuthSessionStore
import io.nekohasekai.sagernet.auth.PurchaseWebViewActivity
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.ProxyConnection
import io.nekohasekai.sagernet.database.DataStore

/**
 * The lite client: sign-in gate, then home, lines and my page behind a bottom navigation. It binds
 * to ProxyService and hands its state and speed to the home screen.
 */
class MainActivity : ThemedActivity(), ProxyConnection.Callback {

    val connection = ProxyConnection(this)
    private lateinit var navigation: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!AuthSessionStore(this).hasLogin()) {
            startActivity(AuthActivity.createIntent(this, intent))
            finish()
            return
        }
        setContentView(R.layout.layout_main)
        navigation = findViewById(R.id.nav_view)
        navigation.setOnItemSelectedListener {
            displayFragmentWithId(it.itemId)
            true
        }
        if (savedInstanceState == null) displayFragmentWithId(R.id.nav_configuration)
        connection.connect(this)
        AppUpdateManager.checkForUpdates(this, false)
    }

    override fun onResume() {
        super.onResume()
        AppUpdateManager.resumePendingInstall(this)
    }

    override fun onDestroy() {
        if (::navigation.isInitialized) connection.disconnect(this)
        super.onDestroy()
    }

    fun displayFragmentWithId(@IdRes id: Int) {
        displayFragment(
            when (id) {
                R.id.nav_group -> NodeSelectLiteFragment()
                R.id.nav_my -> MyLiteFragment()
                else -> HomeLiteFragment()
            }
        )
        navigation.menu.findItem(id)?.isChecked = true
    }

    fun displayFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.fragment_holder, fragment)
            .commitAllowingStateLoss()
    }

    private val home get() = supportFragmentManager.findFragmentById(R.id.fragment_holder) as? HomeLiteFragment

    fun toggleConnection() {
        if (DataStore.serviceState.started) connection.service?.stop() else connection.start(this)
    }

    fun restartConnectionAfterProfileSwitch() {
        if (DataStore.serviceState.started) connection.service?.reload()
    }

    fun openPurchasePage() {
        startActivity(Intent(this, PurchaseWebViewActivity::class.java))
    }

    fun logout() {
        if (DataStore.serviceState.started) connection.service?.stop()
        AuthSessionStore(this).clear()
        startActivity(AuthActivity.createIntent(this))
        finish()
    }

    override fun stateChanged(state: BaseService.State, msg: String?) {
        DataStore.serviceState = state
        home?.refreshHomeHeader(state)
        if (!msg.isNullOrBlank()) snackbar(msg).show()
    }

    override fun trafficUpdated(txRate: Long, rxRate: Long) {
        home?.refreshHomeSpeed(txRate, rxRate)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_holder) as? ToolbarFragment
        if (fragment?.onBackPressed() != true) super.onBackPressed()
    }
}
