/*
 * The state machine every proxy service shares through Interface: load the selected profile, go
 * Connecting, show the foreground notification, start the engine, then Connected with a new
 * generation; stopping runs the same steps in reverse and a reload restarts. Clients in this process
 * bind to it and read the state, traffic rates and the proof of what runs from Binder.
 */
package io.nekohasekai.sagernet.bg

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.content.ContextCompat
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.LiteProxyMode
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.KryoConverters
import io.nekohasekai.sagernet.ktx.getReadableMessage
import io.nekohasekai.sagernet.stubs.ProxyEngine
import io.nekohasekai.sagernet.ui.NewServiceCore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object BaseService {

    // The order is part of the binder contract: clients compare Binder.state with ordinal.
    enum class State(val started: Boolean = false, val connected: Boolean = false) {
        Idle,
        Connecting(true),
        Connected(true, true),
        Stopping(true),
        Stopped,
    }

    class Data(val service: Interface) {
        @Volatile
        var state = State.Idle
        var error: String? = null
        var profile: ProxyEntity? = null
        var proof: RunningConfigProof? = null
        var notification: ServiceNotification? = null
        var engine: ProxyEngine? = null
        var job: Job? = null
        val binder = Binder(this)

        fun changeState(state: State, msg: String? = null) {
            this.state = state
            if (state == State.Connecting || state == State.Stopped) error = msg
            DataStore.serviceState = state
            binder.post { it.stateChanged(state, msg) }
        }
    }

    /** What a bound client (in this process) sees of the service. */
    class Binder(private val data: Data) : android.os.Binder() {
        val callbacks: MutableSet<ProxyConnection.Callback> = ConcurrentHashMap.newKeySet()
        private val handler = Handler(Looper.getMainLooper())

        /** The [State] ordinal. */
        val state get() = data.state.ordinal
        val lastError get() = data.error
        val proof get() = data.proof?.copy(connected = data.state == State.Connected)
        val connections get() = data.engine?.connections?.toList().orEmpty()

        fun stop() = data.service.stopRunner(false, null)
        fun reload() = data.service.reload(true)

        internal fun post(event: (ProxyConnection.Callback) -> Unit) {
            handler.post { callbacks.forEach(event) }
        }

        internal fun traffic(tx: Long, rx: Long) {
            post { it.trafficUpdated(tx, rx) }
        }
    }

    /**
     * The engine config of [profile]: a mixed inbound on [port], the outbound tagged "proxy" and,
     * unless the mode is global, the enabled rules in order (outbound -1 is direct). Configs that
     * are not for a test also get the repair probe inbound.
     */
    fun buildConfig(profile: ProxyEntity, port: Int, forTest: Boolean): String {
        val bean = profile.requireBean()
        val rules = JSONArray()
        if (!forTest && DataStore.liteProxyMode != LiteProxyMode.GLOBAL) {
            for (rule in SagerDatabase.rulesDao.allRules().filter { it.enabled }.sortedBy { it.userOrder }) {
                rules.put(
                    JSONObject()
                        .put("domain_suffix", JSONArray(rule.domains.lines().filter { it.isNotBlank() }))
                        .put("outbound", if (rule.outbound == -1L) "direct" else "proxy")
                )
            }
        }
        val config = JSONObject()
            .put("inbounds", JSONArray().put(
                JSONObject().put("type", "mixed").put("tag", "mixed-in").put("listen", "127.0.0.1").put("listen_port", port)
            ))
            .put("outbounds", JSONArray()
                .put(JSONObject().put("tag", "proxy").put("server", bean.serverAddress).put("server_port", bean.serverPort))
                .put(JSONObject().put("type", "direct").put("tag", "direct")))
            .put("route", JSONObject().put("rules", rules))
        return NewServiceCore.withProbe(config.toString(), forTest)
    }

    interface Interface {
        val data: Data
        val tag: String
        fun createNotification(profileName: String): ServiceNotification
        var wakeLock: PowerManager.WakeLock?
        fun acquireWakeLock()
        var upstreamInterfaceName: String?

        fun onBind(intent: Intent): IBinder = data.binder

        fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
            val data = data
            if (data.state.started) return Service.START_NOT_STICKY
            val profile = ProfileManager.getProfile(DataStore.selectedProxy)
            if (profile == null) {
                stopRunner(false, "未选择线路")
                return Service.START_NOT_STICKY
            }
            data.profile = profile
            data.changeState(State.Connecting)
            data.notification = createNotification(profile.displayName())
            data.job = CoroutineScope(Dispatchers.IO).launch {
                try {
                    preInit()
                    startProcesses()
                    lateInit()
                    ensureActive()
                    data.changeState(State.Connected)
                } catch (_: CancellationException) {
                } catch (e: Exception) {
                    stopRunner(false, e.getReadableMessage())
                }
            }
            return Service.START_NOT_STICKY
        }

        suspend fun preInit() {
            acquireWakeLock()
        }

        suspend fun startProcesses() {
            val profile = data.profile!!
            val bean = profile.requireBean()
            val engine = ProxyEngine(buildConfig(profile, DataStore.mixedPort, false))
            engine.start()
            // A stop that came while the server check ran finds no engine to kill.
            try { currentCoroutineContext().ensureActive() } catch (e: CancellationException) { engine.close(); throw e }
            data.engine = engine
            data.proof = RunningConfigProof(
                profile.id,
                bean.serverAddress,
                bean.serverPort,
                RunningConfigProof.fingerprint(KryoConverters.serialize(bean)),
                UUID.randomUUID().toString(),
            )
        }

        // Feeds the clients the relayed bytes per second until the service stops.
        suspend fun lateInit() {
            val engine = data.engine ?: return
            CoroutineScope(currentCoroutineContext()).launch {
                var tx = engine.tx.get()
                var rx = engine.rx.get()
                while (true) {
                    delay(1000L)
                    val newTx = engine.tx.get()
                    val newRx = engine.rx.get()
                    data.binder.traffic(newTx - tx, newRx - rx)
                    tx = newTx
                    rx = newRx
                }
            }
        }

        fun startRunner() {
            this as Service
            ContextCompat.startForegroundService(this, Intent(this, javaClass))
        }

        fun stopRunner(restart: Boolean = false, msg: String? = null) {
            val data = data
            if (data.state == State.Stopping) return
            data.changeState(State.Stopping)
            data.job?.cancel()
            data.job = null
            killProcesses()
            persistStats()
            data.notification?.destroy()
            data.notification = null
            data.changeState(State.Stopped, msg)
            if (restart) startRunner() else (this as Service).stopSelf()
        }

        // Nothing keeps traffic totals.
        fun persistStats() {
        }

        // The engine stand-in can't switch its outbound in place, so every reload restarts it.
        fun canReloadSelector() = false

        fun reload(fullReload: Boolean) {
            if (data.state.started) stopRunner(true) else startRunner()
        }

        fun killProcesses() {
            data.engine?.close()
            data.engine = null
            wakeLock?.release()
            wakeLock = null
        }
    }
}
