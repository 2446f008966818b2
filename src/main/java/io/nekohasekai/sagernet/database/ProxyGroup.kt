/*
 * A stored group of profiles; DataStore imports only into basic groups (type 0).
 */
package io.nekohasekai.sagernet.database

class ProxyGroup(
    var id: Long = 0L,
    var userOrder: Long = 0L,
    var ungrouped: Boolean = false,
    var name: String? = null,
    // 0 basic, 1 subscription
    var type: Int = 0,
    var subscription: SubscriptionBean? = null,
)
