/*
 * Two state flows shared by the VPN service and the screen: a running count of queries and whether
 * the interface is up. Writers go through the three functions; readers get read-only views.
 */
package com.example.dohproxy.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** What the screen shows of the proxy. The VPN service writes it; the screen only reads it. */
object DohStats {
    private val count = MutableStateFlow(0L)
    private val running = MutableStateFlow(false)
    val requestCount: StateFlow<Long> = count.asStateFlow()
    val isRunning: StateFlow<Boolean> = running.asStateFlow()

    // Queries are answered on several threads, so the increment must be atomic.
    fun countRequest() = count.update { it + 1 }

    fun resetCount() {
        count.value = 0
    }

    fun setRunning(value: Boolean) {
        running.value = value
    }
}
