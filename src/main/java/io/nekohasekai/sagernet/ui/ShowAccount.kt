/*
 * Shows the account and balance through the logged-in view.
 */
package io.nekohasekai.sagernet.ui

private fun FunmegoActivity.showAccount(account: String, balance: String) {
        showLoggedIn(account, balance)
    }
