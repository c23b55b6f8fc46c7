/*
 * Each test signs in through Harness, grants traffic for the account on the stub server, builds
 * the main activity and then runs the looper over fake time so that network replies land. The
 * granted amount is kept in a field, so the After hook takes the same amount back and the server's
 * balance is unchanged between tests. VPN permission is simulated with ShadowVpnService, and the
 * service is started by hand from the intent the activity sent. Profile freshness is judged by the
 * profile file's modification time.
 */
package com.github.kr328.clash

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import bridge.Bridge
import com.blankj.utilcode.util.SPUtils
import com.github.kr328.clash.model.State
import com.github.kr328.clash.remote.Broadcasts
import com.github.kr328.clash.remote.ProfileClient
import com.github.kr328.clash.service.TunService
import com.github.kr328.clash.weight.NewSpeedView
import java.net.ServerSocket
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** Subscription, start and stop, lines and proxy mode, from sign-in on. */
@RunWith(RobolectricTestRunner::class)
class CoreTest {
    /**
     * Amount given by the last main() call; revoke subtracts exactly this.
     */
    private var granted = 0L

    /**
     * By default grants 1 shl 30, which is 1073741824, and runs 8000 ms of fake time for sign-in
     * and the first downloads.
     */
    private fun main(traffic: Long = 1L shl 30, millis: Long = 8000): AccelerateActivity {
        granted = traffic
        Harness.server.grantTraffic("user@example.com", traffic)
        // The true argument commits the value at once, before the activity reads it.
        SPUtils.getInstance().put("isFirstLaunch", false, true)
        val main = Robolectric.buildActivity(AccelerateActivity::class.java, Harness.signIn()).setup().get()
        Harness.idle(millis)
        return main
    }

    @After
    fun revoke() = Harness.server.grantTraffic("user@example.com", -granted)

    /**
     * Rows come from view holders, so the position must already be laid out; otherwise !! fails
     * the test.
     */
    private fun row(list: RecyclerView, i: Int): View = list.findViewHolderForAdapterPosition(i)!!.itemView

    @Test
    fun subscriptionIsImportedAndTheLineShown() {
        val main = main()
        val active = runBlocking { ProfileClient(main).queryActive() }!!
        assertTrue(resolveProfileFile(main, active.id).exists())
        assertEquals("rule", Bridge.queryMode())
        assertEquals("香港 01", main.findViewById<TextView>(R.id.tvCurLine).text.toString())
        assertEquals(28382, AccelerateActivity.proxyServerAddress["日本 tokyo 02"]!!.second)
        // A profile file older than 18 hours is downloaded again.
        val file = resolveProfileFile(main, active.id)
        // 17 hours is under the limit, so the file must stay untouched; 19 is over it, so it must
        // be rewritten.
        for ((hours, refreshed) in listOf(17 to false, 19 to true)) {
            // Rounded down to whole seconds so that lastModified reads back exactly what was set;
            // for example, 10_123_456 becomes 10_123_000 before the hours are subtracted.
            val old = System.currentTimeMillis() / 1000 * 1000 - hours * 3_600_000L
            file.setLastModified(old)
            main.launch { main.runUpdateProfile(main.userInfo!!.pc_sub, false) }
            Harness.idle()
            assertEquals(refreshed, file.lastModified() != old)
        }
    }

    @Test
    fun withoutTrafficTheEmptyProfileIsReported() {
        // Zero traffic and zero idle time, so the check below does its own polling: up to 40 steps
        // of 200 ms, 8 s in all.
        val main = main(0, 0)
        val message = main.getString(R.string.dialog_no_node_selected)
        // The message shows for a while only: look while it runs.
        assertTrue((1..40).any { Harness.idle(200); MenuUi.find(main.window.decorView, message) != null })
        assertNull(runBlocking { ProfileClient(main).queryActive() })
    }

    @Test
    fun startAsksPermissionConnectsAndStops() {
        val main = main()
        val button = main.findViewById<NewSpeedView>(R.id.svStart)
        // A placeholder confirmation activity; prepare returns this intent, and registering the
        // component lets Robolectric record the start for result.
        val permission = Intent().setComponent(ComponentName("android", "VpnConfirm"))
        ShadowVpnService.setPrepareResult(permission)
        shadowOf(main.packageManager).addActivityIfNotPresent(permission.component!!)
        button.performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        // The activity asks for the permission with request code 1.
        assertEquals(1, request.requestCode)
        // Null means permission is granted, so the check made after the result passes.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(State.CONNECTING, button.currentStatus)
        // The host runs a started service; here the test does.
        val started = shadowOf(main.application).nextStartedService
        // onStartCommand's coroutine runs on the main looper, so the idle below lets it open the
        // tunnel and broadcast STARTED.
        Robolectric.buildService(TunService::class.java, started).create().startCommand(0, 1)
        Harness.idle()
        assertTrue(Broadcasts.vpnRunning)
        assertEquals(State.CONNECTED, button.currentStatus)
        // A click while connected sends the stop request that TunService's receiver answers with
        // STOPPED.
        button.performClick()
        Harness.idle()
        assertEquals(false, Broadcasts.vpnRunning)
        assertEquals(State.STOPPED, button.currentStatus)
    }

    @Test
    fun linesRefreshPingAndSelect() = ServerSocket(28382).use {
        val main = main()
        main.onLineClick(main.rootView)
        val request = shadowOf(main).nextStartedActivityForResult
        val lines = Robolectric.buildActivity(LinesActivity::class.java, request.intent).setup().get()
        Harness.idle()
        val list = lines.findViewById<RecyclerView>(R.id.rvLines)
        assertEquals(3, list.adapter!!.itemCount)
        // Refresh downloads the profile again, but not while the VPN runs.
        val file = resolveProfileFile(lines, runBlocking { ProfileClient(lines).queryActive() }!!.id)
        for (running in listOf(true, false)) {
            // Sets the shared flag directly instead of starting the service, then stamps an old
            // time so that a download shows up as a change.
            Broadcasts.vpnRunning = running
            file.setLastModified(1_000_000L)
            shadowOf(lines).clickMenuItem(R.id.menuRefresh)
            Harness.idle()
            assertEquals(running, file.lastModified() == 1_000_000L)
        }
        shadowOf(lines).clickMenuItem(R.id.menuPing)
        Harness.idle()
        val delays = (0..2).map { row(list, it).findViewById<TextView>(R.id.tvDelay).text.toString() }
        // delays[1] is also the failure message, so a failure shows the actual text.
        assertTrue(delays[1], delays[1].endsWith("ms"))
        assertEquals(lines.getString(R.string.time_out), delays[2])
        row(list, 2).performClick()
        Harness.idle()
        // Hands the lines screen's result back to the main activity, as the system would when it
        // finishes.
        shadowOf(main).receiveResult(request.intent, shadowOf(lines).resultCode, shadowOf(lines).resultIntent)
        assertEquals("美国 03", main.findViewById<TextView>(R.id.tvCurLine).text.toString())
        val groups = Bridge.queryGroups()
        // Checked on the raw JSON: choosing a line must set the current proxy of both the Proxy
        // and GLOBAL groups.
        assertTrue(groups, groups.contains("\"name\":\"Proxy\",\"type\":\"select\",\"now\":\"美国 03\""))
        assertTrue(groups, groups.contains("\"name\":\"GLOBAL\",\"type\":\"select\",\"now\":\"美国 03\""))
    }

    @Test
    fun proxyModeSwitchesLabelAndCore() {
        val main = main()
        // Global first and rule second, so the second pass also proves switching back.
        for ((position, mode, label) in listOf(Triple(1, "global", R.string.global_mode), Triple(0, "rule", R.string.rule_mode))) {
            main.onProxyModeClick(main.rootView)
            val request = shadowOf(main).nextStartedActivityForResult
            val screen = Robolectric.buildActivity(ProxyModeActivity::class.java, request.intent).setup().get()
            Harness.idle(500)
            row(screen.findViewById(R.id.rvProxyMode), position).performClick()
            // The row position is saved in SPUtils before the result returns.
            assertEquals(position, SPUtils.getInstance().getInt("proxyMode"))
            shadowOf(main).receiveResult(request.intent, shadowOf(screen).resultCode, null)
            Harness.idle(500)
            assertEquals(mode, Bridge.queryMode())
            assertTrue(main.findViewById<TextView>(R.id.tvProxyMode).text.endsWith(main.getString(label)))
        }
    }
}
