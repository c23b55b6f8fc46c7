/*
 * Runs the VPN tunnel. onStartCommand registers a receiver for the stop request, then launches a
 * coroutine on the main-thread scope. That coroutine resets and reloads the core only when
 * ServiceStatusProvider says it has not started, marks it running, establishes the tunnel and
 * broadcasts STARTED. Any exception in that sequence goes to stop with its text as the reason.
 * stop is reached from the stop broadcast, from a failed start, or from task removal when that
 * preference is on; it unregisters the receiver, closes the tunnel, broadcasts STOPPED and stops
 * the service, while onDestroy cancels the scope and any start still pending.
 */
package com.github.kr328.clash.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.preference.PreferenceManager
import bridge.Bridge
import com.github.kr328.clash.registerReceiverSelf
import com.github.kr328.clash.remote.Broadcasts
import com.github.kr328.clash.sendBroadcastSelf
import com.github.kr328.clash.service.clash.module.ReloadModule
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The VPN service: starts the core if it is not running yet, opens the tunnel and broadcasts
 * STARTED; REQUEST_STOP closes it and broadcasts STOPPED.
 */
class TunService : VpnService(), CoroutineScope by MainScope() {
    /**
     * Null until openTunnel returns and again after stop; establish() may itself return null, so
     * stop closes it only when present.
     */
    private var tunnel: ParcelFileDescriptor? = null
    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = stop(null)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Registered before the launch, so a stop request that arrives while the core is still
        // loading is received.
        registerReceiverSelf(stopReceiver, IntentFilter(Broadcasts.ACTION_REQUEST_STOP))
        launch {
            try {
                // The running flag outlives the service object, so a later start in the same
                // process skips the reset and the profile reload.
                if (!ServiceStatusProvider.running) {
                    Bridge.reset()
                    ReloadModule(this@TunService).reload()
                }
                ServiceStatusProvider.setServiceRunning(true)
                tunnel = openTunnel()
                sendBroadcastSelf(Intent(Broadcasts.ACTION_STARTED))
            } catch (e: Exception) {
                // The exception text travels as the reason extra of STOPPED.
                stop(e.toString())
            }
        }
        return START_NOT_STICKY
    }

    /**
     * The tunnel device belongs to the host system. Nothing here reads it: it is a plain
     * stand-in, and under Robolectric establish() gives no device at all.
     */
    private fun openTunnel(): ParcelFileDescriptor? {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val builder = Builder().addAddress(address(TUN_ADDRESS), 30).addRoute(address(ANY_ADDRESS), 0)
        // excludeRoute exists only from API 33, so on older systems the private ranges stay routed
        // through the tunnel even with the option on.
        if (preferences.getBoolean("network_bypass_private", true) && Build.VERSION.SDK_INT >= 33)
            PRIVATE_NETWORKS.forEach { (network, prefix) ->
                builder.excludeRoute(IpPrefix(address(network), prefix))
            }
        // Off by default: with the key unset, only the IPv4 address and default route are added.
        if (preferences.getBoolean("network_ipv6", false))
            builder.addAddress(address(TUN_ADDRESS6), 126).addRoute(address(ANY_ADDRESS6), 0)
        return builder.establish()
    }

    private fun address(literal: String) = InetAddress.getByName(literal)

    private fun stop(reason: String?) {
        unregisterReceiver(stopReceiver)
        tunnel?.close()
        tunnel = null
        sendBroadcastSelf(Intent(Broadcasts.ACTION_STOPPED).putExtra("reason", reason))
        stopSelf()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Off by default, so removing the task leaves the tunnel up unless the user enabled the
        // option.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("behavior_stop_on_task_removed", false))
            stop(null)
    }

    override fun onDestroy() {
        cancel()
        super.onDestroy()
    }

    companion object {
        // The tunnel's own private addresses and the routes it takes; none of them is a host.
        private const val TUN_ADDRESS = "172.19.0.1"
        private const val TUN_ADDRESS6 = "fdfe:dcba:9876::1"
        private const val ANY_ADDRESS = "0.0.0.0"
        private const val ANY_ADDRESS6 = "::"
        private val PRIVATE_NETWORKS = listOf("10.0.0.0" to 8, "172.16.0.0" to 12, "192.168.0.0" to 16)
    }
}
