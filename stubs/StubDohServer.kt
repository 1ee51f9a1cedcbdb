// Stand-in for the public DoH servers, which these machines cannot reach: an RFC 8484 server on
// 127.0.0.1 that parses each application/dns-message query and answers an A record from the name
// table it is given, or NXDOMAIN. It notes every name it was asked, so a test can tell which
// upstream served a name.
package com.example.dohproxy.stubs

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class StubDohServer(private val names: Map<String, String>) : AutoCloseable {
    val asked = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/dns-query"

    init {
        server.createContext("/dns-query") { exchange ->
            val query = exchange.requestBody.readBytes()
            // A GET is refused with 415 here, whereas RFC 8484 servers must accept both GET and
            // POST.
            if (exchange.requestMethod != "POST" || exchange.requestHeaders.getFirst("Content-Type") != DNS_MESSAGE) {
                exchange.sendResponseHeaders(415, -1)
            } else {
                val answer = answer(query)
                exchange.responseHeaders.add("Content-Type", DNS_MESSAGE)
                exchange.sendResponseHeaders(200, answer.size.toLong())
                exchange.responseBody.write(answer)
            }
            exchange.close()
        }
        server.start()
    }

    private fun answer(query: ByteArray): ByteArray {
        // The question follows the 12-byte header: length-prefixed labels, a zero, type and class.
        val labels = mutableListOf<String>()
        var end = 12
        while (query[end].toInt() != 0) {
            labels += String(query, end + 1, query[end].toInt())
            end += query[end] + 1
        }
        end += 5
        val name = labels.joinToString(".")
        asked += name
        val address = names[name]
        val out = ByteArrayOutputStream()
        out.write(query, 0, 2)
        // QR, RD and RA set; rcode 3 is NXDOMAIN. One question, and one answer when the name is known.
        val found = if (address == null) 0 else 1
        out.write(byteArrayOf(0x81.toByte(), if (address == null) 0x83.toByte() else 0x80.toByte(), 0, 1, 0, found.toByte(), 0, 0, 0, 0))
        out.write(query, 12, end - 12)
        // Answers with type A whatever type was asked, and names match the table case-sensitively,
        // unlike real resolvers.
        if (address != null) {
            // A pointer to the question's name, type A, class IN, a 60 s TTL and the 4-byte address.
            out.write(byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4))
            out.write(InetAddress.getByName(address).address)
        }
        return out.toByteArray()
    }

    override fun close() = server.stop(0)

    private companion object {
        const val DNS_MESSAGE = "application/dns-message"
    }
}
