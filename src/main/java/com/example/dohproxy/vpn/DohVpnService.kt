/*
 * Brings up a VPN interface whose only route is its own DNS address. A reader thread pulls packets
 * from the interface, keeps the DNS queries and hands each one to a worker. The worker asks
 * DohResolver and writes the answer packet back. tun doubles as the running flag: start does
 * nothing while it is set, and stopVpn clears it and closes the interface, which also ends the
 * reader.
 */
package com.example.dohproxy.vpn

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.example.dohproxy.settings.AppSettings
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * Routes only its own DNS server address into the VPN interface and answers every DNS query that
 * arrives there over DoH. All other traffic keeps its usual route.
 */
class DohVpnService : VpnService() {
    private var tun: ParcelFileDescriptor? = null
    private var input: FileChannel? = null
    // A slow upstream must not hold up the queries behind it.
    private val workers = Executors.newCachedThreadPool()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopVpn()
            stopSelf()
            return START_NOT_STICKY
        }
        // Repeated start intents do nothing while the service runs. START_STICKY lets the system
        // restart the service with a null intent, and that starts it again.
        if (tun == null) startVpn()
        return START_STICKY
    }

    override fun onRevoke() {
        stopVpn()
        super.onRevoke()
    }

    override fun onDestroy() {
        stopVpn()
        // Answers already queued still run, but no new work is accepted.
        workers.shutdown()
        super.onDestroy()
    }

    private fun startVpn() {
        // The service may be started by the system without the screen ever running.
        AppSettings.ensureInitialized(this)
        val dnsServer = InetAddress.getByName(DNS_ADDRESS)
        // The app's own DoH traffic, and its lookups of the DoH hosts, must not come back in here.
        val iface = Builder()
            .setSession("DoH Proxy")
            .addAddress(InetAddress.getByName(LOCAL_ADDRESS), 32)
            .addDnsServer(dnsServer)
            .addRoute(dnsServer, 32)
            .addDisallowedApplication(packageName)
            .establish() ?: return
        tun = iface
        // Closing a channel wakes a read that is blocked in it, which ends the loop on stop.
        val channel = FileInputStream(iface.fileDescriptor).channel
        input = channel
        DohStats.setRunning(true)
        thread(name = "doh-tun") { readLoop(channel, FileOutputStream(iface.fileDescriptor)) }
    }

    private fun readLoop(channel: FileChannel, output: FileOutputStream) {
        val buffer = ByteBuffer.allocate(MAX_PACKET)
        try {
            while (true) {
                // Each read returns one whole packet.
                buffer.clear()
                if (channel.read(buffer) < 0) break
                // Packets that are not DNS queries are dropped. parse copies what it keeps, so the
                // buffer can be cleared for the next read.
                val query = DnsPacket.parse(buffer.array(), buffer.position()) ?: continue
                // A query is counted when it arrives, so one whose upstreams all fail is still
                // counted.
                DohStats.countRequest()
                workers.execute { answer(query, output) }
            }
        } catch (e: IOException) {
            // The interface was closed.
        } finally {
            // Also runs when the read loop ends on its own, so the interface and the flag are
            // cleared either way.
            stopVpn()
        }
    }

    private fun answer(query: DnsPacket, output: FileOutputStream) {
        try {
            val packet = query.reply(DohResolver.resolve(query.dns))
            // One write is one packet, so writes from several workers must not interleave.
            synchronized(output) { output.write(packet) }
        } catch (e: IOException) {
            // No upstream answered, or the interface is gone; the asking app retries or times out.
        }
    }

    /**
     * Called from both the reader thread and the main thread. The lock, together with clearing tun
     * first, makes sure only the first caller closes anything.
     */
    @Synchronized
    private fun stopVpn() {
        val iface = tun ?: return
        tun = null
        try {
            input?.close()
            iface.close()
        } catch (e: IOException) {
            // Already closed.
        }
        DohStats.setRunning(false)
    }

    companion object {
        const val ACTION_STOP = "com.example.dohproxy.STOP"
        // Private addresses that exist only inside the VPN interface.
        private const val LOCAL_ADDRESS = "10.111.222.1"
        private const val DNS_ADDRESS = "10.111.222.2"
        private const val MAX_PACKET = 32767
    }
}
