/*
 * Runs the proxy as an Android Service by implementing BaseService.Interface. Every lifecycle,
 * runner, stats and reload hook here only forwards to the interface's own implementation. The
 * service adds its own tag, a notification built with "service-proxy", a partial wake lock and an
 * upstream interface name that starts as null.
 */
package io.nekohasekai.sagernet.bg

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import io.nekohasekai.sagernet.SagerNet

class ProxyService : Service(), BaseService.Interface {

    override val data = BaseService.Data(this)
    override val tag: String get() = "SagerNetProxyService"

    override fun createNotification(profileName: String): ServiceNotification =
        ServiceNotification(this, profileName, "service-proxy", true)

    override var wakeLock: PowerManager.WakeLock? = null
    override fun acquireWakeLock() {
        // A partial wake lock keeps the CPU running while the screen is off. Calling acquire()
        // with no timeout holds the lock until it is released.
        val lock = SagerNet.power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sagernet:proxy")
        lock.acquire()
        wakeLock = lock
    }

    override var upstreamInterfaceName: String? = null

    override fun onBind(intent: Intent): IBinder {
        // Service and BaseService.Interface both declare onBind, so the qualified super call picks
        // the interface's version.
        return super<BaseService.Interface>.onBind(intent)
    }

    override suspend fun lateInit() {
        super.lateInit()
    }

    override suspend fun startProcesses() {
        super.startProcesses()
    }

    override suspend fun preInit() {
        super.preInit()
    }

    override fun startRunner() {
        super.startRunner()
    }

    override fun stopRunner(restart: Boolean, msg: String?) {
        super.stopRunner(restart, msg)
    }

    override fun persistStats() {
        super.persistStats()
    }

    override fun canReloadSelector(): Boolean {
        return super.canReloadSelector()
    }

    override fun reload(fullReload: Boolean) {
        super.reload(fullReload)
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        return super<BaseService.Interface>.onStartCommand(intent, flags, startId)
    }

    override fun killProcesses() {
        super.killProcesses()
    }

}
