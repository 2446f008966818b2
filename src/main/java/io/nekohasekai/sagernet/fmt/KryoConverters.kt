package io.nekohasekai.sagernet.fmt

import moe.matsuri.nb4a.utils.JavaUtil

object KryoConverters {

    // Every non-null field in a fixed order: equal beans give equal bytes.
    fun serialize(bean: Serializable): ByteArray = JavaUtil.gson.toJson(bean).toByteArray()

    fun <T : Serializable> deserialize(bytes: ByteArray?, type: Class<T>): T? =
        bytes?.let { JavaUtil.gson.fromJson(String(it), type) }
}
