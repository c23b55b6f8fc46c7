/*
 * Switches the Clash client to global proxy mode through setProxyMode.
 */
package com.github.kr328.clash

import com.github.kr328.clash.core.model.General
import com.github.kr328.clash.remote.ClashClient

suspend fun AccelerateActivity.Companion.setGlobalProxyMode(client: ClashClient) {
    client.setProxyMode(General.Mode.GLOBAL)
}
