/*
 * Plain JUnit tests of the packet and routing rules, using the same query packet as ProxyTest.
 * They check which packets parse accepts, the lengths and checksum of a reply, and which names
 * count as domestic.
 */
package com.example.dohproxy.vpn

import com.example.dohproxy.queryPacket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RulesTest {
    @Test
    fun onlyIpv4UdpPacketsToPort53AreQueries() {
        val query = queryPacket("example.org")
        fun changed(at: Int, value: Int) = query.copyOf().also { it[at] = value.toByte() }
        assertNull(DnsPacket.parse(changed(9, 6), query.size)) // TCP
        // Byte 23 is the low byte of the destination port.
        assertNull(DnsPacket.parse(changed(23, 123), query.size)) // NTP
        assertNull(DnsPacket.parse(changed(0, 0x65), query.size)) // IPv6
        // 27 bytes pass the 20-byte minimum but are under 20 + 8 + 12 = 40.
        assertNull(DnsPacket.parse(query, 27)) // cut short
        // Bytes past the IPv4 total length are not part of the DNS message.
        val padded = DnsPacket.parse(query + ByteArray(10), query.size + 10)!!
        assertArrayEquals(query.copyOfRange(28, query.size), padded.dns)
        assertEquals("example.org", DnsPacket.questionName(padded.dns))
    }

    @Test
    fun answerPacketHasItsLengthsAndAValidHeaderChecksum() {
        val answer = ByteArray(300) { it.toByte() }
        val packet = queryPacket("example.org").let { DnsPacket.parse(it, it.size) }!!.reply(answer)
        assertEquals(328, packet.size)
        // The total is 20 + 8 + 300 = 328. It is written as bytes 1 and 72, since 328 = 256 + 72.
        assertArrayEquals(byteArrayOf(0x45, 0, 1, 72), packet.copyOfRange(0, 4))
        // The UDP length is 8 + 300 = 308 = 256 + 52.
        assertArrayEquals(byteArrayOf(1, 52), packet.copyOfRange(24, 26))
        // A header with its checksum in place sums to zero.
        assertEquals(0, DnsPacket.checksum(packet, 20))
        assertArrayEquals(answer, packet.copyOfRange(28, packet.size))
    }

    @Test
    fun domesticNamesAreCnAndTheListedDomainsWithTheirSubdomains() {
        val names = listOf("gov.cn", "baidu.com", "map.baidu.com", "notbaidu.com", "cn.example.com")
        assertEquals(listOf(true, true, true, false, false), names.map(DohResolver::isDomestic))
    }
}
