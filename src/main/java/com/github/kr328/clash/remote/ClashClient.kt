/*
 * Reads and changes the core's mode and its proxy selections through Bridge. Each call goes
 * straight to Bridge on the caller's thread, since these suspend functions switch no dispatcher.
 */
package com.github.kr328.clash.remote

import android.content.Context
import bridge.Bridge
import com.github.kr328.clash.core.model.General
import com.github.kr328.clash.core.model.Proxy
import com.github.kr328.clash.core.model.ProxyGroup
import com.google.gson.JsonParser

/**
 * The app's client of the proxy core, which runs in this process behind Bridge.
 */
@Suppress("UNUSED_PARAMETER")
class ClashClient(context: Context) {
    suspend fun queryGeneral(): General =
        General(General.Mode.values().first { it.string == Bridge.queryMode() })

    suspend fun queryAllProxyGroups(): List<ProxyGroup> =
        JsonParser.parseString(Bridge.queryGroups()).asJsonArray.map { element ->
            val group = element.asJsonObject
            ProxyGroup(
                group["name"].asString,
                group["type"].asString,
                group["now"].asString,
                group["all"].asJsonArray.map {
                    // No title is passed, so it equals the name until Pipeline.mergePrefix
                    // shortens it.
                    Proxy(it.asJsonObject["name"].asString, it.asJsonObject["type"].asString)
                }
            )
        }

    suspend fun setProxyMode(mode: General.Mode) = Bridge.setMode(mode.string)

    suspend fun setSelectProxy(group: String, name: String): Boolean = Bridge.selectProxy(group, name)
}
