/*
 * Hosts NetworkFragment and shows a persistent snackbar when the current options cannot take
 * effect. The "isChanged" extra retitles the screen and is passed to the fragment. It also decides
 * whether VPN or Clash running state triggers the warning.
 */
package com.github.kr328.clash

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.github.kr328.clash.remote.Broadcasts
import com.github.kr328.clash.settings.NetworkFragment
import com.google.android.material.snackbar.Snackbar
import com.rocket.ef792a2e0dbdf51.R

class SettingsNetworkActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra defaults to false, which selects the plain network settings variant.
        val isChanged = intent.getBooleanExtra("isChanged", false)

        setContentView(R.layout.activity_fragment)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        if (isChanged) supportActionBar?.title = getString(R.string.settings)

        supportFragmentManager.beginTransaction().apply {
            replace(R.id.fragment, NetworkFragment(isChanged))
            commit()
        }

        if (isChanged) {
            if (Broadcasts.vpnRunning) {
                Snackbar.make(rootView, R.string.options1_unavailable, Snackbar.LENGTH_INDEFINITE)
                    .show()

            }
        } else {
            if (Broadcasts.clashRunning) {
                Snackbar.make(rootView, R.string.options_unavailable, Snackbar.LENGTH_INDEFINITE)
                    .show()

            }
        }
    }

    /**
     * recreate reruns onCreate, so the snackbar appears or disappears to match the new running
     * state.
     */
    override suspend fun onClashStopped(message: String?) {
        recreate()
    }

    override suspend fun onClashStarted() {
        recreate()
    }

}
