/*
 * Hosts BehaviorFragment in the shared fragment layout and uses the toolbar as the action bar.
 */
package com.github.kr328.clash

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.github.kr328.clash.settings.BehaviorFragment
import com.rocket.ef792a2e0dbdf51.R

class SettingsBehaviorActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // replace, rather than add, keeps a single fragment in the container even when onCreate
        // runs again on recreation.
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.fragment, BehaviorFragment())
            commit()
        }
    }
}
