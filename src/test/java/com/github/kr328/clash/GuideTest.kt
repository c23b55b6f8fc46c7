/*
 * Drives the first-launch guide. Once the window has focus, the main screen shows a highlight mask
 * whose first child holds the current tip. Each click on the mask advances one of five steps.
 * After the last step no mask remains, even after focus is lost and regained, and the drawer's
 * help entry starts the guide again from the first tip.
 */
package com.github.kr328.clash

import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import zhy.com.highlight.HightLightView

@RunWith(RobolectricTestRunner::class)
class GuideTest {
    @Test
    fun firstLaunchWalksFiveStepsThroughTheDrawerAndHelpReplays() {
        val c = MenuUi.launch(true).windowFocusChanged(true)
        val a = c.get()
        val d = a.findViewById<DrawerLayout>(R.id.drawerLayout)
        // singleOrNull gives null both when no mask is shown and when more than one is.
        fun mask() = MenuUi.kids(a.window.decorView).filterIsInstance<HightLightView>().singleOrNull()
        fun tip() = (mask()!!.getChildAt(0) as TextView).text.toString()
        val tips = listOf(R.string.guide_start, R.string.guide_line, R.string.guide_menu, R.string.guide_proxy_mode, R.string.guide_help)
        tips.forEachIndexed { step, text ->
            assertEquals(a.getString(text), tip())
            // The menu step's click opens the drawer; the last two steps lie inside it.
            assertEquals(step >= 3, d.isDrawerOpen(GravityCompat.START))
            mask()!!.performClick()
            MenuUi.settle(d)
        }
        assertNull(mask())
        assertFalse(d.isDrawerOpen(GravityCompat.START))
        c.windowFocusChanged(false).windowFocusChanged(true)
        assertNull(mask())

        d.openDrawer(GravityCompat.START, false)
        MenuUi.find(d, a.getString(R.string.help))!!.performClick()
        assertEquals(a.getString(tips[0]), tip())
    }
}
