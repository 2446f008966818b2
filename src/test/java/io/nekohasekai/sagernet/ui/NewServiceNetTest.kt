/*
 * Exercises NewServiceNet requests against the stub new-service server: login, state, quote, order
 * and connection config. Each test logs in through the login helper, which saves the reply with
 * NewServiceSession and returns its access token for the later requests. The cases are a paid
 * reserved order that is idempotent on its request key, an order refused for lack of balance, and
 * access tokens that expire and have to be renewed through a refresh token.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.stubs.NewServiceServer
import io.nekohasekai.sagernet.stubs.StubNetworkShadow
import io.nekohasekai.sagernet.stubs.StubNodes
import io.nekohasekai.sagernet.stubs.StubServers
import io.nekohasekai.sagernet.stubs.grantBalance
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NewServiceNetTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test, so every test starts with the stub servers up.
     */
    @Before
    fun online() {
        StubServers.start()
        StubNetworkShadow.online(ctx)
    }

    private fun login(email: String, password: String): String {
        // An empty token is passed because no session exists before login.
        val reply = NewServiceNet.request(ctx, "", "login", JSONObject().put("email", email).put("password", password))
        // The renewal test depends on this saved session: a token returned here is later renewed
        // through it.
        NewServiceSession.save(ctx, reply)
        return reply.getString("token")
    }

    @Test
    fun loginStateQuoteOrderAndConnection() {
        val token = login("user@example.com", "user-pass")
        val before = NewServiceNet.request(ctx, token, "state")
        // A fresh account has no entitlement, which arrives as a JSON null.
        assertTrue(before.isNull("entitlement"))
        // The grant of 5,000,000 covers the quote below.
        NewServiceServer.grantBalance("user@example.com", 5_000_000)
        val quote = NewServiceNet.request(ctx, token, "quote", JSONObject().put("mode", "reserved").put("hours", 24))
        // In this setup a reserved 24-hour quote costs 1,100,000.
        assertEquals(1_100_000L, quote.getLong("amount"))
        // The order names the quote, a request key and the billing unit the quote itself offered.
        val order = JSONObject().put("quote_id", quote.getString("id")).put("request_key", "k1").put("billing_unit", quote.getString("flex_billing"))
        val entitlement = NewServiceNet.request(ctx, token, "orders", order).getJSONObject("entitlement")
        assertEquals("active", entitlement.getString("state"))
        // A resent order (lost reply) gets the same entitlement and is not charged twice.
        assertEquals(entitlement.getString("id"), NewServiceNet.request(ctx, token, "orders", order).getJSONObject("entitlement").getString("id"))
        // The balance fell by exactly one quote, 5,000,000 - 1,100,000 = 3,900,000, so the resent
        // order cost nothing.
        assertEquals(5_000_000 - quote.getLong("amount"), NewServiceNet.request(ctx, token, "state").getLong("balance"))
        val connection = NewServiceNet.request(ctx, token, "connection", JSONObject().put("node_id", "hk").put("protocol", "reality"))
        val outbound = connection.getJSONObject("config").getJSONArray("outbounds").getJSONObject(0)
        // The config points at the hk stub node's local port.
        assertEquals(StubNodes.port("hk"), outbound.getInt("server_port"))
        // The lease end is measured against the server time carried in the reply, so the test
        // machine's clock does not enter the check.
        assertTrue(connection.getLong("lease_until") - connection.getLong("_response_server_time") in 1..120)
    }

    @Test
    fun orderWithoutBalanceIsRefused() {
        // No balance is granted to this account before it orders.
        val token = login("second@example.com", "second-pass")
        val quote = NewServiceNet.request(ctx, token, "quote", JSONObject().put("mode", "flex").put("hours", 24))
        val error = runCatching {
            NewServiceNet.request(ctx, token, "orders", JSONObject().put("quote_id", quote.getString("id"))
                .put("request_key", "k2").put("billing_unit", quote.getString("flex_billing")))
        }.exceptionOrNull() as NewServiceApiError
        // The refusal arrives as a NewServiceApiError that carries the HTTP status and the
        // server's message.
        assertEquals(400, error.status)
        assertTrue(error.message!!.contains("余额不足"))
    }

    @Test
    fun expiredAccessTokenIsRenewedThroughRefresh() {
        val token = login("user@example.com", "user-pass")
        // Expires the access token on the server side, so the next request meets an expired token.
        NewServiceServer.expireAccess("user@example.com")
        assertTrue(NewServiceNet.request(ctx, token, "state").has("balance"))
        // For the old token, the session now gives back a different, renewed one.
        assertNotEquals(token, NewServiceSession.token(ctx, token))
        // A session saved with no refresh token is upgraded at first use; its first token still reaches the
        // upgraded session and renews through it.
        val reply = NewServiceNet.request(ctx, "", "login", JSONObject().put("email", "second@example.com").put("password", "second-pass"))
        NewServiceSession.save(ctx, reply.put("refresh_token", ""))
        val first = reply.getString("token")
        // This first use is where the session is upgraded, so the expiry below finds a refresh
        // token to renew with.
        NewServiceNet.request(ctx, first, "state")
        NewServiceServer.expireAccess("second@example.com")
        // The original token still works after expiry because it leads to the upgraded session.
        assertTrue(NewServiceNet.request(ctx, first, "state").has("balance"))
    }
}
