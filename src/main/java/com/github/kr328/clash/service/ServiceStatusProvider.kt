package com.github.kr328.clash.service

/**
 * Whether the proxy core has been started in this process.
 */
object ServiceStatusProvider {
    var running = false
        private set

    fun setServiceRunning(running: Boolean) {
        this.running = running
    }
}
