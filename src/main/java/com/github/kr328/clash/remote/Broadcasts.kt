/*
 * Keeps process-wide running flags and a set of observers in step with the VPN service's
 * broadcasts. register has to run once before anything is heard; MainApplication calls it at
 * startup.
 */
package com.github.kr328.clash.remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.github.kr328.clash.registerReceiverSelf

/**
 * The running state, fed by the VPN service's started and stopped broadcasts, which it passes on
 * to the observers.
 */
object Broadcasts {
    const val ACTION_STARTED = "com.github.kr328.clash.common.intent.action.clash.STARTED"
    const val ACTION_STOPPED = "com.github.kr328.clash.common.intent.action.clash.STOPPED"
    /**
     * This action is not in the receiver's filter, so this object never reacts to it.
     */
    const val ACTION_REQUEST_STOP = "com.github.kr328.clash.common.intent.action.clash.REQUEST_STOP"

    interface Observer {
        fun onStarted()
        fun onStopped(reason: String?)
    }

    var vpnRunning = false
    var clashRunning = false
    /**
     * BaseActivity adds itself here in onCreate and removes itself in onDestroy.
     */
    val observers: MutableSet<Observer> = mutableSetOf()

    fun register(context: Context) {
        context.registerReceiverSelf(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Any action other than STARTED counts as stopped, and the filter lets only
                // STOPPED through besides it.
                val started = intent.action == ACTION_STARTED
                vpnRunning = started
                clashRunning = started
                // Loops over a copy, so an observer may add or remove observers during its
                // callback.
                observers.toList().forEach {
                    // The reason comes from the stopped intent's extra and may be null.
                    if (started) it.onStarted() else it.onStopped(intent.getStringExtra("reason"))
                }
            }
        }, IntentFilter(ACTION_STARTED).apply { addAction(ACTION_STOPPED) })
    }
}
