package com.github.kr328.clash

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import com.github.kr328.clash.service.TunService
import com.google.gson.Gson
import com.google.gson.JsonElement
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import java.io.File

/**
 * Returns the system's VPN permission intent while that is still needed; otherwise starts the
 * VPN service and returns null.
 */
fun Context.startClashService(tun: Boolean): Intent? {
    if (tun) VpnService.prepare(this)?.let { return it }
    startService(Intent(this, TunService::class.java))
    return null
}

/**
 * Broadcasts to this app's own receivers only.
 */
fun Context.sendBroadcastSelf(intent: Intent) = sendBroadcast(intent.setPackage(packageName))

fun resolveProfileFile(context: Context, id: Long) = File(context.filesDir, "profile-$id.yaml")

/**
 * The proxies of a profile's YAML ("Proxy", else "proxies") as Gson objects; null when the text
 * does not parse or lists none.
 */
fun proxiesOf(text: String): List<JsonElement>? = try {
    val conf = Yaml(SafeConstructor()).load<Any>(text) as? Map<*, *>
    val proxies = (conf?.get("Proxy") as? List<*>)?.takeIf { it.isNotEmpty() } ?: conf?.get("proxies") as? List<*>
    proxies?.let { Gson().toJsonTree(it).asJsonArray.toList() }
} catch (e: Exception) {
    null
}

/**
 * Registers a receiver for this app's own broadcasts (sendBroadcastSelf).
 */
fun Context.registerReceiverSelf(receiver: BroadcastReceiver, filter: IntentFilter) {
    if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    else registerReceiver(receiver, filter)
}
