/*
 * Traffic counters of a profile, as handed to ProfileManager listeners.
 */
package io.nekohasekai.sagernet.aidl

data class TrafficData(
    var id: Long = 0L,
    var tx: Long = 0L,
    var rx: Long = 0L,
)
