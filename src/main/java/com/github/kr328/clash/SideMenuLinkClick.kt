/*
 * Invoking this callable closes the given activity's sidebar, nothing more.
 */
package com.github.kr328.clash

class SideMenuLinkClick(private val activity: AccelerateActivity) : () -> Unit {
    public override operator fun invoke() {
        activity.closeSidebar()
    }
}
