/*
 * Suspending shortcut that returns every proxy group the client's query yields.
 */
package com.github.kr328.clash

import com.github.kr328.clash.remote.ClashClient

internal suspend fun ClashClient.fetchProxies() = queryAllProxyGroups()
