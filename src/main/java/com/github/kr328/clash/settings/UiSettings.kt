package com.github.kr328.clash.settings

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * The options of the interface settings screen, read from the default preferences.
 */
class UiSettings(context: Context) {
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    // "default" keeps the core's order, "name" sorts by name.
    val proxySort: String
        get() = preferences.getString("ui_proxy_sort", "default") ?: "default"

    val proxyMergePrefix: Boolean
        get() = preferences.getBoolean("ui_proxy_merge_prefix", false)
}
