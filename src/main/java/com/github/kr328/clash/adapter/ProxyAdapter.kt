/*
 * Holds ProxyInfo, the row Pipeline builds for each proxy.
 */
package com.github.kr328.clash.adapter

class ProxyAdapter {
    data class ProxyInfo(val name: String, val title: String, val summary: String, val active: Boolean)
}
