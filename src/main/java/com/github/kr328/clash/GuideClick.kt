package com.github.kr328.clash

import android.view.Gravity
import androidx.drawerlayout.widget.DrawerLayout
import zhy.com.highlight.HighLight

/**
 * The guide's click callback. At the menu step (isLeftDrawer) a click opens the side menu and the
 * guide goes on once it has opened (ShowGuideDrawerListener); after the last step (isLastClick) a
 * click removes the guide and closes the menu; any other click moves to the next step. showGuide's
 * next callback sets both flags, ShowGuideDrawerListener clears isLeftDrawer.
 */
class GuideClick(
    private val activity: AccelerateActivity,
    val isLeftDrawer: Flag,
    val highLight: HighLight,
    private val isLastClick: Flag
) : HighLight.OnClickCallback {

    override fun onClick() {
        val layout = activity.findViewById<DrawerLayout>(R.id.drawerLayout)
        when {
            isLeftDrawer.element -> {
                layout.addDrawerListener(ShowGuideDrawerListener(layout, this))
                layout.openDrawer(Gravity.LEFT)
            }
            isLastClick.element -> {
                highLight.remove()
                layout.closeDrawer(Gravity.LEFT)
            }
            else -> highLight.next()
        }
    }

    /** A step flag shared by showGuide, this class and ShowGuideDrawerListener. */
    class Flag {
        var element = false
    }
}
