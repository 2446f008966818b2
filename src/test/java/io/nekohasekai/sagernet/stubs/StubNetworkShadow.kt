/*
 * Stands for Android's per-network DNS under Robolectric: Network.getAllByName calls a libcore method the JVM lacks, so
 * names resolve through the JVM resolver (and so the stubs' hosts file) instead. online() gives Robolectric's networks
 * the internet access a phone that is online reports.
 */
package io.nekohasekai.sagernet.stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.InetAddress
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class StubNetworkShadow : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

    companion object {
        fun online(ctx: Context) {
            val manager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            for (network in manager.allNetworks) {
                val capabilities = NetworkCapabilities(manager.getNetworkCapabilities(network))
                shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                shadowOf(manager).setNetworkCapabilities(network, capabilities)
            }
        }
    }
}
