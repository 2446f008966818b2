/*
 * Tests that signing in imports the panel's subscription into a group, and that a later update
 * keeps the profiles whose nodes are still listed. An in-process HTTP server answers from the
 * pages map. The OkHttp client's interceptor sends every request to that server's loopback port,
 * so the panel calls reach it whatever host AuthRepository uses. serve() sets the base64
 * subscription that the panel's subscribe_url points at. onIo runs the suspend calls on
 * Dispatchers.IO and idles the Robolectric main looper until they finish.
 */
package io.nekohasekai.sagernet.group

import com.sun.net.httpserver.HttpServer
import io.nekohasekai.sagernet.auth.AuthRepository
import io.nekohasekai.sagernet.auth.AuthSession
import io.nekohasekai.sagernet.auth.AuthSubscriptionImportResult
import io.nekohasekai.sagernet.auth.AuthSubscriptionImporter
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SagerDatabase
import java.net.InetSocketAddress
import java.util.Base64
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The panel API and the subscription it hands out, served on loopback. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionImportTest {
    /**
     * Maps a path to a status code and a body; a path not in the map gets 404 with an empty body.
     */
    private val pages = mutableMapOf<String, Pair<Int, String>>()
    /**
     * Port 0 lets the system pick a free port, which is read back into port below.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val (code, body) = pages[ex.requestURI.path] ?: (404 to "")
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer that no body follows, while 0 would mean a chunked
            // body of any length; so the empty 404 sends -1.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val port = server.address.port
    /**
     * Only scheme, host and port are replaced; path and query stay, so /api/v1/user/getSubscribe
     * still matches the page set in init.
     */
    private val client = OkHttpClient.Builder().addInterceptor { chain ->
        val url = chain.request().url.newBuilder().scheme("http").host("127.0.0.1").port(port).build()
        chain.proceed(chain.request().newBuilder().url(url).build())
    }.build()

    /**
     * The page embeds port, so it can only be written once the server has started and port has
     * been read.
     */
    init {
        // subscribe_url names /sub on this same server, which each test fills through serve() or
        // directly.
        pages["/api/v1/user/getSubscribe"] = 200 to """{"status":"success","data":{"plan_id":1,
            "transfer_enable":1073741824,"subscribe_url":"http://127.0.0.1:$port/sub"}}"""
    }

    @After
    fun stop() = server.stop(0)

    private fun serve(vararg links: String) {
        // The links are joined with newlines and the whole text is base64-encoded.
        pages["/sub"] = 200 to Base64.getEncoder().encodeToString(links.joinToString("\n").toByteArray())
    }

    // Off the main thread, running the main looper meanwhile: listeners of open screens post to it.
    private fun <T> onIo(block: suspend () -> T): T {
        val task = CoroutineScope(Dispatchers.IO).async { block() }
        // Idling here runs what the task posts to the main looper. If this thread blocked in
        // runBlocking instead, those posts would wait until the task had ended.
        while (!task.isCompleted) shadowOf(Looper.getMainLooper()).idle()
        // The task has completed by now, so await returns at once or rethrows the task's failure.
        return runBlocking { task.await() }
    }

    /**
     * The stub handler never reads request headers, so any session values are answered alike.
     */
    private fun sync() = onIo { AuthSubscriptionImporter.sync(AuthRepository(client), AuthSession("t", "a", "e", false)) }

    private val hy2 = "hysteria2://pw@hy.example:8443?sni=hy.example#Game%201"
    private val vless = "vless://uuid-1@vl.example:443?security=reality&pbk=PUB&sid=ab&sni=www.example.com&fp=chrome&flow=xtls-rprx-vision#Safe"
    private val trojan = "trojan://secret@tr.example:443?sni=tr.example#Stable"

    @Test
    fun importKeepsSubscriptionOrderSelectsFirstAndSkipsBadLines() {
        // Of the five lines, the vmess one and the vless one with no user are expected to be
        // skipped, which leaves 3.
        serve(hy2, "vmess://eyJ2IjoyfQ==", vless, "vless://@no-user.example:443", trojan)
        assertEquals(AuthSubscriptionImportResult.Success(3), sync())
        val group = SagerDatabase.groupDao.allGroups().single { it.name == "womenglian" }
        val profiles = SagerDatabase.proxyDao.getByGroup(group.id)
        // Order follows the subscription, and %20 in the fragment comes out as a space. The
        // expected types pair by position with the hy2, vless and trojan links.
        assertEquals(listOf("Game 1" to 15, "Safe" to 4, "Stable" to 6), profiles.map { it.displayName() to it.type })
        // The first imported profile is expected to become both the selected and the current
        // proxy.
        assertEquals(profiles[0].id, DataStore.selectedProxy)
        assertEquals(profiles[0].id, DataStore.currentProfile)

        // A later update keeps the profile of a node still listed and drops the rest.
        serve(trojan, "hy2://pw2@new.example#New")
        assertEquals(true, onIo { GroupUpdater.executeUpdate(group, true) })
        val updated = SagerDatabase.proxyDao.getByGroup(group.id)
        assertEquals(listOf("Stable", "New"), updated.map { it.displayName() })
        // The trojan node was third before and now keeps its profile id, so the update matched it
        // rather than inserting it anew.
        assertEquals(profiles[2].id, updated[0].id)
    }

    @Test
    fun failedSubscriptionFetchLeavesTheGroupEmpty() {
        // Only the subscription URL fails; the panel call set in init still succeeds.
        pages["/sub"] = 500 to "error"
        assertEquals(AuthSubscriptionImportResult.SyncFailed, sync())
        // The group is expected to exist even though the fetch failed.
        val group = SagerDatabase.groupDao.allGroups().single { it.name == "womenglian" }
        assertEquals(0L, SagerDatabase.proxyDao.countByGroup(group.id))
        // A value of 0 means that no proxy is selected.
        assertEquals(0L, DataStore.selectedProxy)
    }
}
