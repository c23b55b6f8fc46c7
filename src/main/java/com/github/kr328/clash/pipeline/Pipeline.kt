package com.github.kr328.clash.pipeline

import com.github.kr328.clash.adapter.ProxyAdapter
import com.github.kr328.clash.core.model.General
import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.settings.UiSettings

/**
 * Turns the core's groups into list elements, as the interface settings ask.
 */
class Pipeline(val input: List<ProxyGroup>, private val uiSettings: UiSettings) {
    data class Element(val name: String, val proxies: MutableList<ProxyAdapter.ProxyInfo>)

    /**
     * Titles lose the longest prefix that all names of their group share.
     */
    fun mergePrefix(): Pipeline {
        if (!uiSettings.proxyMergePrefix) return this
        return Pipeline(input.map { group ->
            val names = group.proxies.map { it.name }
            val prefix = names.fold(names.firstOrNull() ?: "") { prefix, name -> prefix.commonPrefixWith(name) }
            group.copy(proxies = group.proxies.map { it.copy(title = it.name.removePrefix(prefix)) })
        }, uiSettings)
    }

    fun sort(): Pipeline {
        if (uiSettings.proxySort != "name") return this
        return Pipeline(input.map { group -> group.copy(proxies = group.proxies.sortedBy { it.name }) }, uiSettings)
    }

    /**
     * One element per group, in order. Titles come from the same proxy in titled; in global mode
     * the GLOBAL group's selection is the active one of every group.
     */
    fun toAdapterElement(titled: List<ProxyGroup>, general: General): List<Element> {
        val global = input.find { it.name == "GLOBAL" }?.current
        return input.map { group ->
            val current = if (general.mode == General.Mode.GLOBAL) global else group.current
            val titles = titled.find { it.name == group.name }?.proxies
            Element(group.name, group.proxies.map { proxy ->
                val title = titles?.find { it.name == proxy.name }?.title ?: proxy.title
                ProxyAdapter.ProxyInfo(proxy.name, title, proxy.type, proxy.name == current)
            }.toMutableList())
        }
    }
}
