/*
 * Finds the launcher activity by asking the package manager for ACTION_MAIN with CATEGORY_LAUNCHER
 * in the app's own package, then builds it and sets it up. Afterwards it walks the decor view
 * depth-first.
 */
package com.github.kr328.clash

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: starts the stub API server, launches the manifest's launcher
 * activity through MainApplication under Robolectric and prints what that screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        println("stub API server on port ${Harness.server.port}")
        val context = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // first() throws if no launcher activity matches; if several match, the first one is used.
        val name = context.packageManager.queryIntentActivities(launcher, 0).first().activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<BaseActivity>).setup().get()
        Harness.idle()
        println("screen: $name")
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        // Returning here skips the whole subtree, so nothing under an invisible or gone view is
        // printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && (view.text.isNotEmpty() || !view.hint.isNullOrEmpty())) {
            // Prints the text, or the hint in parentheses when the text is empty. For example, an
            // empty EditText with the hint Email prints "EditText: (Email)".
            println("  ${view.javaClass.simpleName}: ${view.text.ifEmpty { "(${view.hint})" }}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
