/*
 * Tests the sign-in screen and several main-screen behaviours against the stub API server: the
 * account panel, traffic formatting, notice and update dialogs, the online-status fetch with
 * retries, and the start-up config. dialogs() scans every dialog Robolectric has shown for one
 * whose views contain a text, so counts include dialogs opened earlier in the same test. Callbacks
 * and click handlers are also called directly with built inputs, to reach paths the server does
 * not produce.
 */
package com.github.kr328.clash

import android.app.Dialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.TimeUtils
import com.github.kr328.clash.model.NoticeInfo
import com.github.kr328.clash.model.UserInfo
import com.google.gson.JsonParser
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Locale
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Searches every dialog shown so far in the test, not only those still on screen; window!! assumes
 * each one has a window.
 */
fun dialogs(text: String): List<Dialog> =
    ShadowDialog.getShownDialogs().filter { MenuUi.find(it.window!!.decorView, text) != null }

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    companion object {
        // The app fetches its config when it starts, so the server must run before the first app.
        @BeforeClass @JvmStatic fun server() { Harness.server }
    }

    // SPUtils keeps its preferences object, and so its values, from one test's app to the next.
    @Before fun fresh() = SPUtils.getInstance().clear(true)

    private fun AccelerateActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun signInStaysWithMessageOnEmptyOrRefusedAndOpensMainWithUser() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        fun submit(email: String, passwd: String) {
            a.findViewById<EditText>(R.id.etEmail).setText(email)
            a.findViewById<EditText>(R.id.etPassword).setText(passwd)
            a.findViewById<Button>(R.id.btnLogin).performClick()
            Harness.idle(500)
        }
        // An empty password is refused on the spot with the empty-field message.
        submit("user@example.com", "")
        assertNotNull(MenuUi.find(a.window.decorView, a.getString(R.string.login_empty)))
        // A wrong password reaches the server, its refusal text appears, and no activity is
        // started.
        submit("user@example.com", "wrong")
        assertNotNull(MenuUi.find(a.window.decorView, "Wrong email or password"))
        assertNull(shadowOf(a).nextStartedActivity)
        assertFalse(a.isFinishing)
        // Only a correct sign-in starts the main screen with the user in the intent, finishes the
        // login screen and stores a cookie.
        submit("user@example.com", "password")
        val next = shadowOf(a).nextStartedActivity
        assertEquals(AccelerateActivity::class.java.name, next.component!!.className)
        assertEquals("Example User", (next.getSerializableExtra("userInfo") as UserInfo).true_name)
        assertTrue(a.isFinishing)
        assertTrue(SPUtils.getInstance().getString("cookie_key").isNotEmpty())
    }

    @Test
    fun accountPanelFilledAndRefreshedOnResume() {
        val intent = Harness.signIn()!!
        // A stale name in the intent shows that the panel is refilled from the server rather than
        // taken from the extra.
        val stale = (intent.getSerializableExtra("userInfo") as UserInfo).copy(true_name = "Old")
        val a = Robolectric.buildActivity(AccelerateActivity::class.java, intent.putExtra("userInfo", stale)).setup().get()
        Harness.idle()
        assertEquals(a.getString(R.string.username) + ": Example User", a.text(R.id.tvUsername))
        assertEquals(a.getString(R.string.expire_time) + ": 2099-12-31", a.text(R.id.tvExpireTime))
        assertEquals(a.getString(R.string.member_level) + ": Free", a.text(R.id.tvClass))
        assertEquals(a.getString(R.string.acclerate_traffic) + ": 0.0MB", a.text(R.id.tvTraffic))
        assertEquals("v" + AppUtils.getAppVersionName(), a.text(R.id.tvVersion))
        // An answer that is not JSON, or not a user or notice, changes nothing and throws nothing.
        val ok = Response.Builder().request(Request.Builder().url("http://localhost/").build())
            .protocol(Protocol.HTTP_1_1).code(200).message("OK").build()
        // Two bodies: malformed JSON, and valid JSON whose data is an array instead of an object.
        for (body in listOf("not json {", """{"code":200,"data":[]}""")) {
            GetUserInfoCallback(a, a).success(ok, body)
            NoticeCallback(a).success(ok, body)
        }
        assertEquals(a.getString(R.string.username) + ": Example User", a.text(R.id.tvUsername))
    }

    @Test
    fun trafficInMbBelow1024MbElseGb() {
        val a = MenuUi.launch(false).get()
        val mb = 1024L * 1024
        // Traffic(left + 7, 7) is expected to show left: 1023 MiB gives 1023.0MB, 1024 MiB gives
        // 1.0GB and 1536 MiB gives 1.5GB, so the unit changes at exactly 1024 MB.
        for ((left, shown) in listOf(1023 * mb to "1023.0MB", 1024 * mb to "1.0GB", 1536 * mb to "1.5GB")) {
            a.userInfo = UserInfo(traffic = UserInfo.Traffic(left + 7, 7))
            a.updateUserInfo(false)
            assertEquals(a.getString(R.string.acclerate_traffic) + ": " + shown, a.text(R.id.tvTraffic))
        }
    }

    @Test
    fun noticeUntilNoLongerRemindThenUpdateDialog() {
        MenuUi.launch(false)
        // Exactly one notice dialog right after launch.
        val notice = dialogs("Welcome").single() as AlertDialog
        assertTrue(SPUtils.getInstance().contains("startImgSwitch"))
        // The negative button stores false under today's date key, so the notice is not shown
        // again today.
        notice.getButton(BUTTON_NEGATIVE).performClick()
        Harness.idle(100)
        assertFalse(notice.isShowing)
        val today = TimeUtils.getNowString(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()))
        assertFalse(SPUtils.getInstance().getBoolean(today, true))
        // Still one notice in the count after a second launch, so no new one appeared; the update
        // dialog shows instead.
        val a = MenuUi.launch(false).get()
        assertEquals(1, dialogs("Welcome").size)
        assertEquals(1, dialogs(a.getString(R.string.update_hit)).size)
    }

    @Test
    fun noticeConfirmOpensLinkThenUpdateOnlyForHigherVersion() {
        val a = MenuUi.launch(false).get()
        val update = a.getString(R.string.update_hit)
        // A version code equal to the installed one must not offer an update.
        a.showUpdateDialog(NoticeInfo(version_code = AppUtils.getAppVersionCode()))
        assertEquals(0, dialogs(update).size)
        val notice = dialogs("Welcome").single() as AlertDialog
        // Confirming with a higher version code opens the link, dismisses the notice and then
        // shows the update dialog.
        NoticeConfirmClick(a, "https://example.com/n", NoticeInfo(version_code = AppUtils.getAppVersionCode() + 1))
            .onClick(notice, BUTTON_POSITIVE)
        assertEquals("https://example.com/n", MenuUi.next().getStringExtra("url"))
        assertFalse(notice.isShowing)
        assertEquals(1, dialogs(update).size)
    }

    @Test
    fun onlineStatusFilledWithThreeRetriesAfterFailure() {
        // Cleared so that the assertion proves this launch filled it.
        MainApplication.online = null
        val a = MenuUi.launch(false).get()
        assertEquals("流畅", MainApplication.online!!["香港 01"].asJsonObject["text"].asString)
        val api = System.getProperty("bridge.api")
        try {
            // Port 0 yields a free port that is closed at once, so requests to it fail to connect.
            System.setProperty("bridge.api", "http://localhost:" + ServerSocket(0).use { it.localPort })
            a.getOnlineConfig()
            Harness.idle()
            // One failed request and three retries spend the budget down to -1.
            assertEquals(-1, a.retryOnlineConfigTime)
        } finally {
            // Restored in finally so that later requests reach the stub server again.
            System.setProperty("bridge.api", api)
        }
        a.getOnlineConfig()
        Harness.idle()
        // A successful fetch resets the retry budget to 3.
        assertEquals(3, a.retryOnlineConfigTime)
    }

    @Test
    fun configFetchedAtStartAndReadByInitConfig() {
        val a = MenuUi.launch(false).get()
        // Start-up has stored the server's config JSON in SPUtils.
        assertTrue(JsonParser.parseString(SPUtils.getInstance().getString("config")).asJsonObject.has("nav"))
        // Cleared so that initConfig must rebuild it from the saved string.
        MainApplication.config = null
        a.initConfig()
        assertEquals("VIP", MainApplication.config!!["levelDesc"].asJsonObject["l1"].asString)
        assertTrue(MainApplication.config!!["online"].asJsonObject["enable"].asBoolean)
    }
}
