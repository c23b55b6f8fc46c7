package com.github.kr328.clash.core.model

data class ProxyGroup(val name: String, val type: String, val current: String, val proxies: List<Proxy>)

/**
 * title is the name as shown; Pipeline.mergePrefix shortens it.
 */
data class Proxy(val name: String, val type: String, val title: String = name)
