/*
 * The tests' grants that make a stub account paid: a panel plan, new-service balance and legacy balance. They lie
 * among the tests alone, so no start, setting or stand-in can pay an account.
 */
package io.nekohasekai.sagernet.stubs

import org.json.JSONObject

/** Gives the account a plan of [transfer] bytes for [days] days. */
fun PanelServer.grantPlan(email: String, name: String = "Standard", transfer: Long = 100L shl 30, days: Int = 30) {
    users.getValue(email).plan = PanelServer.Plan(1, name, transfer, System.currentTimeMillis() / 1000 + days * 86400L)
}

/** Adds [microUsd] to the account's balance. */
fun NewServiceServer.grantBalance(email: String, microUsd: Long) = accounts.getValue(email).let { synchronized(it) { it.balance += microUsd; it.event("topup", microUsd, "充值") } }

/** A recharge of [cents], kept as a bill. */
fun LegacyApiServer.grantBalance(email: String, cents: Long) = synchronized(this) {
    accounts.getValue(email).let { account ->
        account.cents += cents
        account.bills += JSONObject().put("id", account.bills.size + 1).put("amount", money(cents))
            .put("balance", money(account.cents)).put("description", "充值").put("created_at", now())
    }
}
