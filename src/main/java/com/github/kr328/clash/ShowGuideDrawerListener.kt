/*
 * Advances the highlight guide each time the drawer opens, after clearing guideClick.isLeftDrawer.
 * It detaches itself from the layout when the drawer closes.
 */
package com.github.kr328.clash

import android.view.View
import androidx.drawerlayout.widget.DrawerLayout

//添加引导页
class ShowGuideDrawerListener(private val layout: DrawerLayout, private val guideClick: GuideClick) : DrawerLayout.SimpleDrawerListener() {

    override fun onDrawerClosed(drawerView: View) {
        super.onDrawerClosed(drawerView)
        layout.removeDrawerListener(this)
    }

    override fun onDrawerOpened(drawerView: View) {
        super.onDrawerOpened(drawerView)

        guideClick.isLeftDrawer.element = false
        guideClick.highLight.next()
    }
}
