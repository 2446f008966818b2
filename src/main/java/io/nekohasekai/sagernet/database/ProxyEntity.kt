/*
 * One stored profile. type selects which of the three bean fields holds its settings; putBean and
 * requireBean keep that pairing, and displayName reads through it.
 */
package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.fmt.hysteria.HysteriaBean
import io.nekohasekai.sagernet.fmt.trojan.TrojanBean
import io.nekohasekai.sagernet.fmt.v2ray.VMessBean

class ProxyEntity(
    var id: Long = 0L,
    var groupId: Long = 0L,
    // 4 vmess/vless, 6 trojan, 15 hysteria
    var type: Int = 0,
    var userOrder: Long = 0L,
    // 0 untested, 1 available, 2 plugin missing, 3 test failed
    var status: Int = 0,
    var ping: Int = 0,
    var error: String? = null,
    var vmessBean: VMessBean? = null,
    var trojanBean: TrojanBean? = null,
    var hysteriaBean: HysteriaBean? = null,
) {

    fun putBean(bean: AbstractBean): ProxyEntity {
        // For example, a TrojanBean sets type 6 and fills trojanBean, while the other bean fields
        // keep what they held. Any other class throws IllegalStateException.
        when (bean) {
            is VMessBean -> { type = 4; vmessBean = bean }
            is TrojanBean -> { type = 6; trojanBean = bean }
            is HysteriaBean -> { type = 15; hysteriaBean = bean }
            else -> error("Undefined type ${bean.javaClass.simpleName}")
        }
        return this
    }

    /**
     * Throws when type is unknown or its matching field is null, for example type 4 with vmessBean
     * unset.
     */
    fun requireBean(): AbstractBean = when (type) {
        4 -> vmessBean
        6 -> trojanBean
        15 -> hysteriaBean
        else -> null
    } ?: error("Undefined type $type")

    fun displayName(): String = requireBean().displayName()

    /**
     * For types 4 and 15 the !! throws NullPointerException when the matching bean is missing.
     */
    fun displayType(): String = when (type) {
        4 -> if (vmessBean!!.isVLESS()) "VLESS" else "VMess"
        6 -> "Trojan"
        15 -> if (hysteriaBean!!.protocolVersion == 2) "Hysteria2" else "Hysteria"
        else -> "Undefined"
    }
}
