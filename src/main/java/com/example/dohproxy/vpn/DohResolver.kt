/*
 * Chooses the upstream list for a query's name from the stored mode. It then sends the raw DNS
 * message to each URL in turn as an HTTP POST and returns the first body that comes with a 200.
 * Every call reads AppSettings afresh, so changes to the mode or URLs take effect on the next
 * query.
 */
package com.example.dohproxy.vpn

import com.example.dohproxy.settings.AppSettings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Sends DNS messages as RFC 8484 DoH requests to the upstreams that AppSettings names. */
object DohResolver {
    // Major domestic sites outside .cn. A short built-in list: nothing is downloaded.
    private val domesticDomains = listOf(
        "baidu.com", "qq.com", "taobao.com", "tmall.com", "jd.com", "alipay.com", "aliyun.com",
        "weibo.com", "bilibili.com", "163.com", "douyin.com", "zhihu.com"
    )

    /** The field's text split on commas and new lines, trimmed, with blank entries dropped. */
    fun upstreams(text: String): List<String> = text.split(',', '\n').map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Matches whole trailing labels: map.baidu.com is domestic, notbaidu.com is not. It expects
     * the lower-case, dot-free form that questionName gives.
     */
    fun isDomestic(name: String): Boolean =
        name == "cn" || name.endsWith(".cn") || domesticDomains.any { name == it || name.endsWith(".$it") }

    /** GLOBAL sends every name abroad; AUTO sends domestic names to the China list. */
    fun upstreamsFor(name: String): List<String> =
        if (AppSettings.dohMode == AppSettings.DohMode.AUTO && isDomestic(name)) {
            upstreams(AppSettings.chinaDohUrl)
        } else {
            upstreams(AppSettings.foreignDohUrl)
        }

    /** The upstreams' answer to [query], trying each in order until one answers. */
    fun resolve(query: ByteArray): ByteArray {
        // Thrown as is when the list is empty. Otherwise each failure replaces it, so the last
        // upstream's error is the one rethrown.
        var failure = IOException("no DoH upstream is set")
        for (url in upstreamsFor(DnsPacket.questionName(query))) {
            try {
                return post(url, query)
            } catch (e: IOException) {
                failure = e
            }
        }
        throw failure
    }

    private fun post(url: String, query: ByteArray): ByteArray {
        // A malformed entry throws MalformedURLException, which is an IOException, so it also
        // falls through to the next upstream.
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("Content-Type", DNS_MESSAGE)
            connection.setRequestProperty("Accept", DNS_MESSAGE)
            connection.outputStream.use { it.write(query) }
            // Any status other than 200, such as 404, counts as a failure of this upstream.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("$url answered ${connection.responseCode}")
            }
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    private const val DNS_MESSAGE = "application/dns-message"
    /**
     * Applies separately to connecting and to each read.
     */
    private const val TIMEOUT_MS = 5000
}
