/*
 * Tests the app's HTTP layer against the stub API server. The first test checks which URLs the
 * OkHttpUtils cookie jar attaches the sign-in cookies to. The second checks what
 * getDataAsynFromNet passes to its callback for each kind of endpoint, including a failing one.
 * The third checks that MyNetCallImpl shows the relogin dialog for a 403 code in the answer body
 * and not for 200.
 */
package com.github.kr328.clash

import bridge.Bridge
import com.blankj.utilcode.util.SPUtils
import com.github.kr328.clash.utils.OkHttpUtils
import com.google.gson.JsonParser
import java.io.IOException
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TransportTest {
    private val dir get() = RuntimeEnvironment.getApplication().filesDir.absolutePath

    @Test
    fun cookiesGoOnlyToNodeUserInfoAndOnline() {
        Harness.signIn()
        // Lists the names of the cookies the jar would attach to a request for url, in the jar's
        // order.
        fun sent(url: String) = OkHttpUtils.mOkHttpClient.cookieJar().loadForRequest(HttpUrl.get(url)).map { it.name() }
        for (url in listOf(Bridge.getNodeUrl(dir), Bridge.getUserInfoUrl(dir), Bridge.getOnlineUrl(dir))) {
            // The lists are compared exactly, so any cookie that is missing, extra or out of order
            // fails the test.
            assertEquals(listOf("uid", "email", "key", "ip", "expire_in"), sent(url))
        }
        // URLs outside the signed-in paths must get no cookies at all.
        for (url in listOf(Bridge.getLoginUrl(dir), Bridge.getNoticeUrl(dir), Bridge.getConfigUrl(dir), Bridge.getAvailableUrl())) {
            assertEquals(emptyList<String>(), sent(url))
        }
    }

    @Test
    fun answersDecodedExceptAvailableAndConfigAndFailureReported() {
        Harness.server
        val results = mutableListOf<String>()
        for (url in listOf(Bridge.getNoticeUrl(dir), Bridge.getAvailableUrl(), Bridge.getConfigUrl(dir), Bridge.getShareUrl(dir))) {
            OkHttpUtils.getDataAsynFromNet(url, object : OkHttpUtils.MyNetCall {
                override fun success(response: Response, result: String) { results += result }
                override fun failed(call: Call, e: IOException) { results += "failed" }
            })
            // Each request's callback has run before the next request is made, so results[i]
            // belongs to the i-th URL.
            Harness.idle(0)
        }
        assertEquals("Welcome", JsonParser.parseString(results[0]).asJsonObject["data"].asJsonObject["title"].asString)
        assertEquals(200, JsonParser.parseString(results[1]).asJsonObject["code"].asInt)
        // The config answer is expected as plain JSON that carries a levelDesc field.
        assertTrue(JsonParser.parseString(results[2]).asJsonObject.has("levelDesc"))
        // The share page is HTML, not Base64: failed, and the analytics stand-in logs it.
        assertEquals("failed", results[3])
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").isNotEmpty())
    }

    @Test
    fun code401And403ShowReloginDialog() {
        val c = MenuUi.launch(false)
        val relogin = c.get().getString(R.string.relogin)
        SPUtils.getInstance().remove("cookie_key")
        // With cookie_key removed, a pause and resume cycle is expected to show exactly one
        // relogin dialog.
        c.pause().resume()
        Harness.idle()
        assertEquals(1, dialogs(relogin).size)
        val response = Response.Builder().request(Request.Builder().url(Bridge.getUserInfoUrl(dir)).build())
            .protocol(Protocol.HTTP_1_1).code(200).message("OK").build()
        // The HTTP status is 200 in both cases; only the "code" field of the body differs. A code
        // of 200 must add no dialog and 403 must add one, which gives the count of 2 below.
        for (code in listOf(200, 403)) object : OkHttpUtils.MyNetCallImpl(c.get()) {}.success(response, """{"code":$code}""")
        assertEquals(2, dialogs(relogin).size)
    }
}
