/*
 * A screen's binding to ProxyService (same process): start it, then read state, traffic and the
 * running-config proof from service, and stop or reload through it. Callbacks arrive on the main thread.
 */
package io.nekohasekai.sagernet.bg

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.core.content.ContextCompat

class ProxyConnection(private val callback: Callback) : ServiceConnection {

    interface Callback {
        fun stateChanged(state: BaseService.State, msg: String?)
        fun trafficUpdated(txRate: Long, rxRate: Long) {}
    }

    @Volatile
    var service: BaseService.Binder? = null
        private set

    fun connect(context: Context) {
        context.bindService(Intent(context, ProxyService::class.java), this, Context.BIND_AUTO_CREATE)
    }

    fun disconnect(context: Context) {
        service?.callbacks?.remove(callback)
        service = null
        context.unbindService(this)
    }

    fun start(context: Context) {
        ContextCompat.startForegroundService(context, Intent(context, ProxyService::class.java))
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        val service = binder as? BaseService.Binder ?: return
        this.service = service
        service.callbacks += callback
        callback.stateChanged(BaseService.State.entries[service.state], service.lastError)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        service = null
    }
}
