package io.nekohasekai.sagernet.group

import io.nekohasekai.sagernet.fmt.hysteria.HysteriaBean
import io.nekohasekai.sagernet.fmt.trojan.TrojanBean
import io.nekohasekai.sagernet.fmt.v2ray.VMessBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareLinkTest {

    @Test
    fun vlessRealityBecomesVlessOverTlsWithRealityFields() {
        val bean = GroupUpdater.parseShareLink(
            "vless://uuid-1@vl.example:8443?security=reality&pbk=PUB&sid=ab&sni=www.example.com&fp=chrome&flow=xtls-rprx-vision#%E9%A6%99%E6%B8%AF"
        ) as VMessBean
        assertTrue(bean.isVLESS())
        assertEquals(listOf("uuid-1", "xtls-rprx-vision", "tls", "www.example.com", "chrome", "PUB", "ab", "tcp", "香港"),
            listOf(bean.uuid, bean.encryption, bean.security, bean.sni, bean.utlsFingerprint, bean.realityPubKey, bean.realityShortId, bean.type, bean.name))
        assertEquals("vl.example" to 8443, bean.serverAddress to bean.serverPort)
    }

    @Test
    fun hysteria2AndTrojanLinks() {
        val hy = GroupUpdater.parseShareLink("hy2://user:pass@hy.example?insecure=1") as HysteriaBean
        assertEquals(listOf(2, "user:pass", 443, "443", true), listOf(hy.protocolVersion, hy.authPayload, hy.serverPort, hy.serverPorts, hy.allowInsecure))
        val trojan = GroupUpdater.parseShareLink("trojan://secret@tr.example:443?sni=s.example") as TrojanBean
        assertEquals(listOf("secret", "tls", "s.example", "tr.example:443"), listOf(trojan.password, trojan.security, trojan.sni, trojan.displayName()))
    }

    @Test
    fun unsupportedSchemesAreSkippedAndMalformedLinksRejected() {
        assertNull(GroupUpdater.parseShareLink("vmess://eyJ2IjoyfQ=="))
        assertNull(GroupUpdater.parseShareLink("ss://abc@host:1"))
        assertThrows(IllegalArgumentException::class.java) { GroupUpdater.parseShareLink("trojan://host.example:443") }
        assertThrows(IllegalArgumentException::class.java) { GroupUpdater.parseShareLink("vless://u@host.example:70000") }
        assertThrows(IllegalArgumentException::class.java) { GroupUpdater.parseShareLink("hysteria2://pw@:443") }
    }

    @Test
    fun bodyIsPlainLinksOrBase64OfThem() {
        val text = "trojan://a@b:1\nvless://c@d:2"
        assertEquals(text, GroupUpdater.decodeBody(text))
        val urlSafeUnpadded = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())
        assertEquals(text, GroupUpdater.decodeBody(urlSafeUnpadded + "\n"))
    }
}
