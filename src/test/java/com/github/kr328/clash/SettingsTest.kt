/*
 * Covers the settings list and the preference screens it opens, and the network screen's lock
 * while the VPN or core runs. open() builds whichever activity an intent names and drains the main
 * looper, and screen() fetches the preference fragment in R.id.fragment. The After hook clears
 * both running flags in Broadcasts, so the next test starts with nothing running.
 */
package com.github.kr328.clash

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.github.kr328.clash.core.model.Proxy
import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.pipeline.Pipeline
import com.github.kr328.clash.remote.Broadcasts
import com.github.kr328.clash.settings.UiSettings
import com.github.kr328.clash.weight.CommonUiLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @After
    fun stop() {
        Broadcasts.vpnRunning = false
        Broadcasts.clashRunning = false
    }

    /**
     * Class.forName lets one helper open any settings activity named by the intent; the cast is
     * unchecked.
     */
    private fun open(intent: Intent) =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<AppCompatActivity>, intent)
            .setup().also { shadowOf(Looper.getMainLooper()).idle() }

    private fun screen(a: AppCompatActivity) =
        a.supportFragmentManager.findFragmentById(R.id.fragment) as PreferenceFragmentCompat

    @Test
    fun listsThreeScreensAndAnOptionChangesTheLineTitles() {
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val rows = MenuUi.kids(a.findViewById<CommonUiLayout>(R.id.commonUi))
        assertEquals(listOf(R.string.behavior, R.string.network, R.string.interface_).map(a::getString),
            rows.map { (it as TextView).text.toString() })
        // One key per screen, in row order, shows that each row opened its own screen.
        val keys = listOf("behavior_stop_on_task_removed", "network_ipv6", "ui_proxy_merge_prefix")
        val screens = rows.zip(keys).map { (row, key) ->
            row.performClick()
            screen(open(MenuUi.next()).get()).also { assertNotNull(it.findPreference(key)) }
        }

        val group = listOf(ProxyGroup("Proxy", "select", "HK 1", listOf(Proxy("HK 1", "ss"), Proxy("HK 2", "ss"))))
        // UiSettings reads the preferences on every access, so titles() reflects the switch right
        // after the click.
        fun titles() = Pipeline(group, UiSettings(a)).mergePrefix().input[0].proxies.map { it.title }
        assertEquals(listOf("HK 1", "HK 2"), titles())
        // The click toggles and saves the switch; merging then drops the shared prefix, leaving 1
        // and 2.
        screens[2].findPreference<SwitchPreferenceCompat>("ui_proxy_merge_prefix")!!.performClick()
        assertEquals(listOf("1", "2"), titles())
    }

    @Test
    fun networkScreenWarnsAndLocksWhileRunning() {
        fun network(isChanged: Boolean) = open(
            Intent(RuntimeEnvironment.getApplication(), SettingsNetworkActivity::class.java).putExtra("isChanged", isChanged)
        )
        // With isChanged true, the lock follows vpnRunning.
        Broadcasts.vpnRunning = true
        val a = network(true).get()
        assertEquals(a.getString(R.string.settings), a.supportActionBar!!.title)
        assertNotNull(MenuUi.find(a.window.decorView, a.getString(R.string.options1_unavailable)))
        assertEquals(false, screen(a).preferenceScreen.isEnabled)

        // Without isChanged only the core's state counts; its start recreates the screen.
        val c = network(false)
        fun warned() = MenuUi.find(c.get().window.decorView, c.get().getString(R.string.options_unavailable)) != null
        assertEquals(listOf(false, true), listOf(warned(), screen(c.get()).preferenceScreen.isEnabled))
        Broadcasts.clashRunning = true
        // Notifies a copy of the observer list, since the recreate an observer triggers may change
        // the list while it is being walked.
        Broadcasts.observers.toList().forEach { it.onStarted() }
        // The recreate is posted to the main looper, so it must be drained before the new screen
        // is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true, false), listOf(warned(), screen(c.get()).preferenceScreen.isEnabled))
    }
}
