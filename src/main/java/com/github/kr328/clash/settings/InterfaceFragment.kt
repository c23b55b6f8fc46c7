/*
 * Inflates the interface preference screen from XML; the values it saves go to the default
 * preferences, where UiSettings reads them.
 */
package com.github.kr328.clash.settings

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.rocket.ef792a2e0dbdf51.R

/**
 * Line-list options, read through UiSettings by Pipeline.
 */
class InterfaceFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_interface, rootKey)
    }
}
