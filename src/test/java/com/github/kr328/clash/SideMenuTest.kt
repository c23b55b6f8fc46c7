/*
 * MenuUi opens AccelerateActivity under Robolectric and gives the tests helpers for working with
 * its screen. It stores the first-launch flag, then builds the activity with the intent that
 * Harness.signIn() returns. Its helpers drive the drawer, search the view tree for a TextView by
 * its exact text, and pop the next started-activity intent. SideMenuTest uses these helpers to
 * check the side drawer: the nav rows built from MainApplication.config, the target activity and
 * extra of each fixed entry, and exit. Each test launches its own activity, and the tests share
 * SPUtils preferences and MainApplication.config.
 */
package com.github.kr328.clash

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import bridge.Bridge
import com.blankj.utilcode.util.SPUtils
import com.github.kr328.clash.weight.CustomView
import com.google.gson.JsonParser
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Shared by SideMenuTest and GuideTest. */
object MenuUi {
    fun launch(firstLaunch: Boolean): ActivityController<AccelerateActivity> {
        // The flag is written before the activity exists, because setup() below creates it. The
        // third argument makes SPUtils commit synchronously instead of applying the write later.
        SPUtils.getInstance().put("isFirstLaunch", firstLaunch, true)
        // setup() takes the activity through create, start, postCreate, resume and visible.
        val c = Robolectric.buildActivity(AccelerateActivity::class.java, Harness.signIn()).setup()
        Harness.idle()
        // Intents started during launch are dropped, so next() returns only the activities that a
        // test's own clicks open.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        return c
    }

    /** An animated DrawerLayout settles only when driven. */
    fun settle(d: DrawerLayout) = repeat(60) {
        // 60 frames of 16 ms each advance the main looper by about 960 ms. computeScroll moves the
        // drawer one step per frame.
        d.computeScroll()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }

    /**
     * Returns only the direct children, or an empty list for a view that is not a ViewGroup.
     */
    fun kids(v: View) = (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList()

    /**
     * Searches depth-first and returns the first TextView whose text is exactly equal. Returns
     * null when no view matches.
     */
    fun find(v: View, text: String): View? =
        if (v is TextView && v.text.toString() == text) v else kids(v).firstNotNullOfOrNull { find(it, text) }

    /**
     * Takes the oldest queued intent. If no activity was started, the result is null and the
     * non-null return type makes the call throw.
     */
    fun next(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
}

@RunWith(RobolectricTestRunner::class)
class SideMenuTest {
    @Test
    fun navLinksOnceEachAbsoluteAndRelative() {
        val a = MenuUi.launch(false).get()
        val d = a.findViewById<DrawerLayout>(R.id.drawerLayout)
        // The config is set after launch, so the rows come from the drawer openings below. Of the
        // five entries, only A and B have both a desc and a link. The entry "c" has an empty desc,
        // "d" has no desc, and "E" has no link, so two rows are expected.
        MainApplication.config = JsonParser.parseString("""{"nav":[{"desc":"A","link":"https://example.com/a"},
            {"desc":"B","link":"b"},{"desc":"","link":"c"},{"link":"d"},{"desc":"E"}]}""").asJsonObject
        // The drawer opens twice, so the two-row check also shows that a second opening does not
        // add the rows again.
        repeat(2) { d.openDrawer(GravityCompat.START, false); d.closeDrawer(GravityCompat.START, false) }
        // Only CustomView children count as nav rows; any other child of llFlexible is ignored.
        val rows = MenuUi.kids(a.findViewById(R.id.llFlexible)).filterIsInstance<CustomView>().toList()
        assertEquals(listOf("A", "B"), rows.map { it.title })
        // The absolute link is expected unchanged. The relative "b" is expected resolved by
        // Bridge.getLinkUrl against the API base.
        val urls = listOf("https://example.com/a", Bridge.getLinkUrl("b", a.filesDir.absolutePath))
        for ((row, url) in rows.zip(urls)) {
            d.openDrawer(GravityCompat.START, false)
            row.tvTitle.performClick()
            // A click on a row must close the drawer as well as open BrowserActivity.
            assertFalse(d.isDrawerOpen(GravityCompat.START))
            val i = MenuUi.next()
            assertEquals(BrowserActivity::class.java.name, i.component!!.className)
            assertEquals(url, i.getStringExtra("url"))
        }
    }

    @Test
    fun eachEntryOpensWhatItNames() {
        val a = MenuUi.launch(false).get()
        val d = a.findViewById<DrawerLayout>(R.id.drawerLayout)
        val dir = a.filesDir.absolutePath
        // Finds an entry by its displayed string; the !! fails the test if no view shows that
        // string.
        fun e(text: Int) = MenuUi.find(d, a.getString(text))!!
        // Each triple holds the view to click, the activity expected to start, and an optional
        // extra name paired with its expected value.
        listOf(
            Triple(e(R.string.personal_center), BrowserActivity::class.java, "url" to Bridge.getUserInfoUrl(dir)),
            Triple(e(R.string.share), BrowserActivity::class.java, "url" to Bridge.getShareUrl(dir)),
            Triple(e(R.string.go_buy), BrowserActivity::class.java, "url" to Bridge.getBuyUrl(dir)),
            Triple(e(R.string.message), BrowserActivity::class.java, "url" to Bridge.getBuyUrl(dir)),
            Triple(e(R.string.lines), LinesActivity::class.java, "defaultProxyGroup" to "Proxy"),
            Triple(a.findViewById(R.id.tvProxyMode), ProxyModeActivity::class.java, null),
            Triple(e(R.string.settings), SettingsNetworkActivity::class.java, null)
        ).forEach { (view, cls, extra) ->
            d.openDrawer(GravityCompat.START, false)
            view.performClick()
            val i = MenuUi.next()
            assertEquals(cls.name, i.component!!.className)
            // A null extra means only the started class is checked.
            if (extra != null) assertEquals(extra.second, i.getStringExtra(extra.first))
        }
    }

    @Test
    fun exitLandsOnSignInWithNothingStored() {
        val a = MenuUi.launch(false).get()
        MenuUi.find(a.findViewById(R.id.drawerLayout), a.getString(R.string.exit))!!.performClick()
        assertEquals(LoginActivity::class.java.name, MenuUi.next().component!!.className)
        // Exit must clear every stored preference, including the isFirstLaunch key that launch
        // wrote.
        assertTrue(SPUtils.getInstance().all.isEmpty())
        assertTrue(a.isFinishing)
    }
}
