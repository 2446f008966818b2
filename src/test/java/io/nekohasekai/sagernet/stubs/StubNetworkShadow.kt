/*
 * Stands for Android's per-network DNS under Robolectric: Network.getAllByName calls a libcore method the JVM lacks, so
 * names resolve through the JVM resolver (and so the stubs' hosts file) instead.
 */
package io.nekohasekai.sagernet.stubs

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class StubNetworkShadow : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
