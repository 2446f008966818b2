package io.nekohasekai.sagernet.database

class RuleEntity(
    var id: Long = 0L,
    var name: String = "",
    var userOrder: Long = 0L,
    var enabled: Boolean = false,
    // one domain per line
    var domains: String = "",
    // 0 proxy, -1 direct
    var outbound: Long = 0L,
)
