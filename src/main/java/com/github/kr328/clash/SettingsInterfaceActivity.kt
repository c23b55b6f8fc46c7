/*
 * Hosts InterfaceFragment in the shared fragment layout with the toolbar as action bar, in the
 * same way as the behavior screen.
 */
package com.github.kr328.clash

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.github.kr328.clash.settings.InterfaceFragment
import com.rocket.ef792a2e0dbdf51.R

class SettingsInterfaceActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_fragment)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // commit schedules the transaction, so the fragment attaches after onCreate returns rather
        // than immediately.
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.fragment, InterfaceFragment())
            commit()
        }
    }
}
