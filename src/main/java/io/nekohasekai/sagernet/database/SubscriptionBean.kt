/*
 * Subscription data stored as a group's blob; initializeDefaultValues fills only a null link.
 */
package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.fmt.Serializable

class SubscriptionBean : Serializable() {
    var link: String? = null

    override fun initializeDefaultValues() {
        if (link == null) link = ""
    }
}
