/*
 * Selects the same proxy in both the GLOBAL group and the default group. Index 0 sets GLOBAL
 * first. Only the second call's result is returned.
 */
package com.github.kr328.clash

import com.github.kr328.clash.remote.ClashClient

suspend fun AccelerateActivity.Companion.setGroupSelected(
    client: ClashClient,
    proxyModeIndex: Int,
    selectName: String,
    defaultGroupName: String
): Boolean {
    return if (proxyModeIndex == 0) {
        client.setSelectProxy("GLOBAL", selectName)
        client.setSelectProxy(defaultGroupName, selectName)
    } else {
        client.setSelectProxy(defaultGroupName, selectName)
        client.setSelectProxy("GLOBAL", selectName)
    }
}
