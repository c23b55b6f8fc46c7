/*
 * Robolectric tests for branches of core control and list building. They cover group selection and
 * proxy-mode switches through ClashClient against a core loaded with an inline profile. They also
 * cover Pipeline sorting and prefix merging under the two UI preferences, the start button's
 * refusals and the invalid-URL message, and the proxy-mode help snackbar.
 */
package com.github.kr328.clash

import android.view.View
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import bridge.Bridge
import com.github.kr328.clash.adapter.ProxyAdapter.ProxyInfo
import com.github.kr328.clash.core.model.General
import com.github.kr328.clash.core.model.Proxy
import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.pipeline.Pipeline
import com.github.kr328.clash.remote.ClashClient
import com.github.kr328.clash.settings.UiSettings
import com.github.kr328.clash.weight.NewSpeedView
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoreBranchTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun modeAndSelectionOrder() = runBlocking {
        // Reset first, so the inline profile loaded next is all the core holds, whatever earlier
        // tests loaded.
        Bridge.reset()
        Bridge.loadProfile("proxies: [{name: a, type: ss}, {name: b, type: ss}]\nproxy-groups: [{name: G, type: select, proxies: [a]}]")
        val client = ClashClient(app)
        // b is only in GLOBAL, so the result tells which group was selected last.
        assertFalse(AccelerateActivity.setGroupSelected(client, 0, "b", "G"))
        assertTrue(AccelerateActivity.setGroupSelected(client, 1, "b", "G"))
        // Each mode setter is checked by reading the mode back from the core.
        AccelerateActivity.setGlobalProxyMode(client)
        assertEquals(General.Mode.GLOBAL, client.queryGeneral().mode)
        AccelerateActivity.setSmartProxyMode(client)
        assertEquals(General.Mode.RULE, client.queryGeneral().mode)
    }

    @Test
    fun pipelineSortsAndMergesPrefix() {
        val proxies = listOf(Proxy("HK 02", "ss"), Proxy("HK 01", "vmess"))
        val groups = listOf(ProxyGroup("G", "select", "HK 02", proxies), ProxyGroup("GLOBAL", "select", "HK 01", proxies))
        val ui = UiSettings(app)
        // Two Pipelines: one sorts the groups, the other supplies the prefix-merged input, and
        // toAdapterElement joins them under the given mode.
        fun elements(mode: General.Mode) =
            Pipeline(groups, ui).sort().toAdapterElement(Pipeline(groups, ui).mergePrefix().input, General(mode))
        // With the default preferences the order stays as given, titles equal names, and HK 02 is
        // marked because it is G's current choice.
        assertEquals(listOf("G", "GLOBAL"), elements(General.Mode.RULE).map { it.name })
        assertEquals(listOf(ProxyInfo("HK 02", "HK 02", "ss", true), ProxyInfo("HK 01", "HK 01", "vmess", false)),
            elements(General.Mode.RULE)[0].proxies)
        // UiSettings reads the preferences on every access, so the same ui object sees name
        // sorting and prefix merging from here on.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("ui_proxy_sort", "name").putBoolean("ui_proxy_merge_prefix", true).commit()
        // In global mode GLOBAL's selection is the active one.
        assertEquals(listOf(ProxyInfo("HK 01", "1", "vmess", true), ProxyInfo("HK 02", "2", "ss", false)),
            elements(General.Mode.GLOBAL)[0].proxies)
    }

    @Test
    fun startRefusedWithoutLineOrTrafficAndBadUrlReported() {
        val main = MenuUi.launch(false).get()
        val button = main.findViewById<NewSpeedView>(R.id.svStart)
        // No line has been chosen yet, so the first click is refused with the no-node dialog.
        button.performClick()
        assertEquals(1, dialogs(main.getString(R.string.dialog_no_node_selected)).size)
        // With a line set, the click gets past that check and is refused for missing traffic
        // instead.
        main.curNodeName = "香港 01"
        button.performClick()
        assertEquals(1, dialogs(main.getString(R.string.dialog_no_traffic)).size)
        // Runs on the activity's own scope; the idle below lets it finish before the message is
        // looked up.
        main.launch { main.runUpdateProfile("not a url", false) }
        Harness.idle(200)
        assertNotNull(MenuUi.find(main.window.decorView, main.getString(R.string.invalid_url)))
    }

    @Test
    fun proxyModeHelpShowsSnackbar() {
        val screen = Robolectric.buildActivity(ProxyModeActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.rvProxyMode)
        // Position 1 is the global-mode row, which matches the text built below.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.ivHelp).performClick()
        Harness.idle(200)
        val text = screen.getString(R.string.global_mode) + " : " + screen.getString(R.string.global_mode_help)
        assertNotNull(MenuUi.find(screen.window.decorView, text))
    }
}
