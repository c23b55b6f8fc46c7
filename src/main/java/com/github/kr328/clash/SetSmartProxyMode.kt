/*
 * Switches the Clash client to rule mode, General.Mode.RULE, through setProxyMode.
 */
package com.github.kr328.clash

import com.github.kr328.clash.core.model.General
import com.github.kr328.clash.remote.ClashClient

suspend fun AccelerateActivity.Companion.setSmartProxyMode(client: ClashClient) {
    client.setProxyMode(General.Mode.RULE)
}
