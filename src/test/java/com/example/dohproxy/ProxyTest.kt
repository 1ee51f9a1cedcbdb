/*
 * End-to-end tests of the proxy under Robolectric. The screen's start button records a service
 * intent, and deliverStartedService plays the system and runs it. ShadowVpnBuilder gives the
 * service a socket in place of a TUN device, and ask sends a query packet in and reads the answer.
 * StubDohServer instances on loopback stand in for the upstreams and record which names reached
 * them.
 */
package com.example.dohproxy

import android.app.Activity
import com.example.dohproxy.Screen.Companion.launch
import com.example.dohproxy.stubs.ShadowVpnBuilder
import com.example.dohproxy.stubs.StubDohServer
import com.example.dohproxy.stubs.TunStandIn
import com.example.dohproxy.vpn.DohStats
import com.example.dohproxy.vpn.DohVpnService
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import java.io.ByteArrayOutputStream
import java.net.ServerSocket

/** An IPv4/UDP packet from the VPN's own address, port 40000, to its DNS address, asking for [name]. */
fun queryPacket(name: String): ByteArray {
    val dns = ByteArrayOutputStream().apply {
        write(byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        // Each label is written as a length byte followed by its characters. write(Int) keeps only
        // the low byte of the length.
        name.split('.').forEach { write(it.length); write(it.toByteArray()) }
        write(byteArrayOf(0, 0, 1, 0, 1))
    }.toByteArray()
    val packet = ByteArray(28 + dns.size)
    byteArrayOf(0x45, 0, (packet.size shr 8).toByte(), packet.size.toByte(), 0, 0, 0, 0, 64, 17).copyInto(packet)
    byteArrayOf(10, 111, 222.toByte(), 1, 10, 111, 222.toByte(), 2).copyInto(packet, 12)
    // Bytes 20 to 25 hold the source port, destination port 53 and the UDP length, whose high byte
    // is left zero. parse reads only the ports and the IPv4 total length.
    byteArrayOf((40000 shr 8).toByte(), 40000.toByte(), 0, 53, 0, (8 + dns.size).toByte()).copyInto(packet, 20)
    dns.copyInto(packet, 28)
    return packet
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class ProxyTest {
    /**
     * Kept so that a later intent, such as stop, reaches the same service instance.
     */
    private var service: ServiceController<DohVpnService>? = null

    @After
    fun stopService() {
        // Destroying the service runs onDestroy, which closes the interface and shuts down the
        // workers, so nothing carries into the next test.
        service?.destroy()
    }

    // Plays the OS: the service intent that the activity recorded reaches the service.
    private fun deliverStartedService(): Boolean {
        // null means the screen started no service, as happens when consent is refused.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return false
        service = service?.withIntent(intent) ?: Robolectric.buildService(DohVpnService::class.java, intent).create()
        service!!.startCommand(0, 1)
        return true
    }

    // Taps start with the VPN consent already given, then lets the service start.
    private fun startProxy(screen: Screen) {
        // With a null prepare result, VpnService.prepare reports consent as already given, so no
        // consent activity is started.
        ShadowVpnService.setPrepareResult(null)
        screen.click("启动服务")
        assertTrue(deliverStartedService())
        screen.settle()
    }

    // Sends a DNS query for [name] into the interface, as an app would, and returns the answer packet.
    private fun ask(name: String): ByteArray {
        TunStandIn.send(queryPacket(name))
        return TunStandIn.receive()
    }

    @Test
    fun startAsksForConsentAndRunsOnlyOnceGranted() {
        val screen = launch()
        val activity = shadowOf(screen.activity)
        screen.click("启动服务")
        // Answering the consent request with RESULT_CANCELED must not start the service.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertFalse(deliverStartedService())
        screen.click("启动服务")
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertTrue(deliverStartedService())
        screen.settle()
        assertTrue(screen.texts().containsAll(listOf("已连接", "DoH 代理运行中", "停止服务")))
    }

    @Test
    fun answersAQueryOverDohAndCountsIt() {
        StubDohServer(mapOf("example.org" to "192.0.2.7")).use { doh ->
            val screen = launch(foreignDoh = doh.url)
            startProxy(screen)
            val answer = ask("example.org")
            // From the DNS address to the asking port, with the record's address at the end.
            assertArrayEquals(byteArrayOf(10, 111, 222.toByte(), 2, 10, 111, 222.toByte(), 1), answer.copyOfRange(12, 20))
            assertArrayEquals(byteArrayOf(0, 53, (40000 shr 8).toByte(), 40000.toByte()), answer.copyOfRange(20, 24))
            assertArrayEquals(byteArrayOf(192.toByte(), 0, 2, 7), answer.copyOfRange(answer.size - 4, answer.size))
            assertEquals(listOf("example.org"), doh.asked)
            screen.settle()
            assertTrue("1" in screen.texts())
        }
    }

    @Test
    fun autoModeSendsDomesticNamesToTheChinaList() {
        // Empty tables make both servers answer NXDOMAIN. That still returns a packet, so ask does
        // not time out and asked records every name.
        StubDohServer(emptyMap()).use { foreign ->
            StubDohServer(emptyMap()).use { china ->
                val screen = launch(foreignDoh = foreign.url, chinaDoh = china.url)
                startProxy(screen)
                // The mode is switched after the service is up. DohResolver reads it per query, so
                // no restart is needed.
                screen.click("自动分流")
                ask("news.example.cn")
                ask("www.baidu.com")
                ask("example.org")
                assertEquals(listOf("news.example.cn", "www.baidu.com"), china.asked)
                assertEquals(listOf("example.org"), foreign.asked)
                screen.click("全局")
                ask("news.example.cn")
                assertEquals(listOf("example.org", "news.example.cn"), foreign.asked)
            }
        }
    }

    @Test
    fun failedUpstreamsAndBlankEntriesFallThroughToTheNext() {
        // Binding port 0 gets a free port, which is closed again before use, so connecting to it
        // fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        StubDohServer(mapOf("example.org" to "192.0.2.7")).use { doh ->
            // A closed port, a blank entry and a path that answers 404 come before the working one.
            val screen = launch(foreignDoh = "http://127.0.0.1:$closedPort/dns-query,\n ,${doh.url}-missing\n${doh.url}")
            startProxy(screen)
            val answer = ask("example.org")
            assertArrayEquals(byteArrayOf(192.toByte(), 0, 2, 7), answer.copyOfRange(answer.size - 4, answer.size))
            // A single recorded name shows that the earlier entries never reached the handler.
            assertEquals(listOf("example.org"), doh.asked)
        }
    }

    @Test
    fun stopClosesTheInterfaceAndShowsDisconnected() {
        val screen = launch()
        startProxy(screen)
        screen.click("停止服务")
        // The stop intent goes to the same service instance through the kept controller.
        assertTrue(deliverStartedService())
        assertEquals(0, TunStandIn.receive().size)
        screen.settle()
        assertFalse(DohStats.isRunning.value)
        assertTrue(screen.texts().containsAll(listOf("未连接", "启动服务")))
    }
}
