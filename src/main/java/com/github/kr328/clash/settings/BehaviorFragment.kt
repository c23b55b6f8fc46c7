package com.github.kr328.clash.settings

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.rocket.ef792a2e0dbdf51.R

/**
 * Behaviour options; TunService reads them where it acts.
 */
class BehaviorFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_behavior, rootKey)
    }
}
