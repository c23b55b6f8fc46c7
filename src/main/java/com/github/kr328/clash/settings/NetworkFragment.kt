package com.github.kr328.clash.settings

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.github.kr328.clash.remote.Broadcasts
import com.rocket.ef792a2e0dbdf51.R

/**
 * Network options, read by TunService when it starts. The default value lets the fragment be
 * restored on recreate(); SettingsNetworkActivity then replaces it with a new one.
 */
class NetworkFragment(private val isChanged: Boolean = false) : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_network, rootKey)
        // Disabled while the running state that SettingsNetworkActivity warns of holds.
        preferenceScreen.isEnabled =
            !(if (isChanged) Broadcasts.vpnRunning else Broadcasts.clashRunning)
    }
}
