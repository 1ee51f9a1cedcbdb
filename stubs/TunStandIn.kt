// Stand-in for the TUN device behind VpnService.Builder.establish(), which a Robolectric host does
// not have. An AF_UNIX SOCK_SEQPACKET socket pair keeps packet boundaries as a TUN does: one end is
// put behind the ParcelFileDescriptor that the service gets, and the test sends and receives
// packets at the other. ShadowVpnBuilder hands it to the service.
package com.example.dohproxy.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.sun.jna.Library
import com.sun.jna.Native
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File
import java.nio.file.Files

object TunStandIn {
    private interface LibC : Library {
        fun socketpair(domain: Int, type: Int, protocol: Int, fds: IntArray): Int
        fun dup2(from: Int, to: Int): Int
        fun close(fd: Int): Int
        fun read(fd: Int, buffer: ByteArray, size: Long): Long
        fun write(fd: Int, buffer: ByteArray, size: Long): Long
        fun setsockopt(fd: Int, level: Int, name: Int, value: LongArray, size: Int): Int
    }

    private val libc = Native.load("c", LibC::class.java)
    private var peer = -1

    fun establish(): ParcelFileDescriptor {
        val fds = IntArray(2)
        check(libc.socketpair(AF_UNIX, SOCK_SEQPACKET, 0, fds) == 0)
        // Robolectric's ParcelFileDescriptor wraps a RandomAccessFile; its fd is swapped for the socket.
        val file = File.createTempFile("tun", null).apply { deleteOnExit() }
        val tun = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
        val fd = File("/proc/self/fd").listFiles()!!.first {
            runCatching { Files.readSymbolicLink(it.toPath()).toString() == file.canonicalPath }.getOrDefault(false)
        }.name.toInt()
        check(libc.dup2(fds[0], fd) == fd)
        libc.close(fds[0])
        // A receive with no packet to come fails after five seconds instead of hanging the test.
        libc.setsockopt(fds[1], SOL_SOCKET, SO_RCVTIMEO, longArrayOf(5, 0), 16)
        if (peer >= 0) libc.close(peer)
        peer = fds[1]
        return tun
    }

    fun send(packet: ByteArray) {
        check(libc.write(peer, packet, packet.size.toLong()) == packet.size.toLong())
    }

    /** The next packet that the service wrote; empty once the service has closed its end. */
    fun receive(): ByteArray {
        val buffer = ByteArray(65535)
        val size = libc.read(peer, buffer, buffer.size.toLong())
        check(size >= 0) { "no packet came back" }
        return buffer.copyOf(size.toInt())
    }

    private const val AF_UNIX = 1
    private const val SOCK_SEQPACKET = 5
    private const val SOL_SOCKET = 1
    private const val SO_RCVTIMEO = 20
}

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @field:RealObject
    private lateinit var builder: VpnService.Builder

    // Without a package manager behind it, the real call throws under Robolectric.
    @Implementation
    protected fun addDisallowedApplication(packageName: String): VpnService.Builder = builder

    /**
     * Ignores every address, route and DNS server set on the builder and never returns null. The
     * real establish builds the interface from these settings and returns null when the app is not
     * prepared.
     */
    @Implementation
    protected fun establish(): ParcelFileDescriptor = TunStandIn.establish()
}
