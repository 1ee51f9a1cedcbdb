/*
 * Picks DNS queries out of raw IPv4 packets read from the VPN interface and builds the packets
 * that carry their answers back. parse keeps the two addresses, the asking port and the DNS
 * message. reply swaps the ends and wraps a DoH answer in them. questionName gives the name that
 * DohResolver routes on.
 */
package com.example.dohproxy.vpn

/**
 * A DNS query read from the VPN interface: an IPv4/UDP packet to port 53. Only what the answer
 * packet needs is kept.
 */
class DnsPacket(
    private val source: ByteArray,
    private val destination: ByteArray,
    private val sourcePort: Int,
    val dns: ByteArray
) {
    /** The IPv4/UDP packet that carries [answer] back from the DNS address to the asking port. */
    fun reply(answer: ByteArray): ByteArray {
        val packet = ByteArray(IP_HEADER + UDP_HEADER + answer.size)
        packet[0] = 0x45 // IPv4, 20-byte header
        putShort(packet, 2, packet.size)
        packet[8] = 64 // TTL
        packet[9] = UDP
        destination.copyInto(packet, 12)
        source.copyInto(packet, 16)
        // Computed after every other header field is set and while its own field is still zero, or
        // the sum would be wrong.
        putShort(packet, 10, checksum(packet, IP_HEADER))
        putShort(packet, IP_HEADER, DNS_PORT)
        putShort(packet, IP_HEADER + 2, sourcePort)
        putShort(packet, IP_HEADER + 4, UDP_HEADER + answer.size)
        // A zero UDP checksum means "none", which IPv4 allows.
        answer.copyInto(packet, IP_HEADER + UDP_HEADER)
        return packet
    }

    companion object {
        private const val IP_HEADER = 20
        private const val UDP_HEADER = 8
        private const val UDP: Byte = 17
        private const val DNS_PORT = 53

        /** The query in the first [length] bytes of [packet], or null for any other packet. */
        fun parse(packet: ByteArray, length: Int): DnsPacket? {
            if (length < IP_HEADER || packet[0].toInt() shr 4 != 4 || packet[9] != UDP) return null
            // IHL counts 4-byte words: 0x45 gives 5 × 4 = 20, so IP options move the UDP header
            // further in.
            val udp = (packet[0].toInt() and 0x0F) * 4
            val end = minOf(length, getShort(packet, 2))
            // A 12-byte DNS header must fit after the UDP header. The UDP destination port sits 2
            // bytes into that header.
            if (end < udp + UDP_HEADER + 12 || getShort(packet, udp + 2) != DNS_PORT) return null
            // Copies, because the read loop reuses its buffer for the next packet.
            return DnsPacket(
                source = packet.copyOfRange(12, 16),
                destination = packet.copyOfRange(16, 20),
                sourcePort = getShort(packet, udp),
                dns = packet.copyOfRange(udp + UDP_HEADER, end)
            )
        }

        /** The question's name in a DNS message, lower case and without the final dot. */
        fun questionName(dns: ByteArray): String {
            val labels = mutableListOf<String>()
            // Labels start after the 12-byte header. Each is a length byte followed by that many
            // characters, and they run until a zero byte or the end of the message.
            var at = 12
            while (at < dns.size && dns[at].toInt() != 0) {
                val size = dns[at].toInt() and 0xFF
                labels += String(dns, at + 1, size, Charsets.US_ASCII)
                at += size + 1
            }
            return labels.joinToString(".").lowercase()
        }

        // The ones' complement sum of the header's 16-bit words, as RFC 791 asks.
        internal fun checksum(data: ByteArray, length: Int): Int {
            var sum = 0
            for (i in 0 until length step 2) sum += getShort(data, i)
            // Folds carries back into 16 bits: 0x1FFFE becomes 0xFFFE + 1 = 0xFFFF.
            while (sum shr 16 != 0) sum = (sum and 0xFFFF) + (sum shr 16)
            return sum.inv() and 0xFFFF
        }

        /**
         * Infix calls group left to right, so this is (byte and 0xFF) shl 8, which makes an
         * unsigned big-endian read.
         */
        private fun getShort(data: ByteArray, at: Int) =
            (data[at].toInt() and 0xFF shl 8) or (data[at + 1].toInt() and 0xFF)

        private fun putShort(data: ByteArray, at: Int, value: Int) {
            data[at] = (value shr 8).toByte()
            data[at + 1] = value.toByte()
        }
    }
}
