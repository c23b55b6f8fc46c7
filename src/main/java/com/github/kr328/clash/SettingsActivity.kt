/*
 * Builds the root settings screen from three options, behavior, network and interface, and each
 * one opens its own settings activity. The content view and toolbar are set before CommonUiLayout
 * is looked up, because findViewById needs the inflated layout.
 */
package com.github.kr328.clash

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.github.kr328.clash.weight.CommonUiLayout
import com.rocket.ef792a2e0dbdf51.R

class SettingsActivity: BaseActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Each onClick starts its activity with an explicit Intent, so this screen stays on the
        // back stack underneath.
        findViewById<CommonUiLayout>(R.id.commonUi).build {
            option(
                getString(R.string.behavior),
                icon = getDrawable(R.drawable.ic_settings_applications),
                onClick = {
                    startActivity(Intent(this@SettingsActivity, SettingsBehaviorActivity::class.java))
                }
            )
            option(
                getString(R.string.network),
                icon = getDrawable(R.drawable.ic_network),
                onClick = {
                    startActivity(Intent(this@SettingsActivity, SettingsNetworkActivity::class.java))
                }
            )
            option(
                getString(R.string.interface_),
                icon = getDrawable(R.drawable.ic_interface),
                onClick = {
                    startActivity(Intent(this@SettingsActivity, SettingsInterfaceActivity::class.java))
                }
            )
        }

    }
}
