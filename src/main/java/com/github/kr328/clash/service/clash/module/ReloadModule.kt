package com.github.kr328.clash.service.clash.module

import android.content.Context
import bridge.Bridge
import com.github.kr328.clash.remote.ProfileClient
import com.github.kr328.clash.resolveProfileFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the active profile's YAML into the core; without an active profile it does nothing.
 */
class ReloadModule(private val context: Context) {
    suspend fun reload() {
        val active = ProfileClient(context).queryActive() ?: return
        Bridge.loadProfile(withContext(Dispatchers.IO) { resolveProfileFile(context, active.id).readText() })
    }
}
