package com.github.kr328.clash

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.github.kr328.clash.utils.OkHttpUtils
import java.net.URI
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.ApiServer

/** Starts the stub API server on the port that the build points bridge.api at, and drives the app. */
object Harness {
    val server: ApiServer by lazy { ApiServer(URI(System.getProperty("bridge.api")).port).start() }

    /** Runs the main looper over [fakeMillis] of fake time; the clock stands still while OkHttp calls run. */
    fun idle(fakeMillis: Long = 3000) {
        var waited = 0L
        val end = System.currentTimeMillis() + 60_000
        while ((waited < fakeMillis || running()) && System.currentTimeMillis() < end) {
            Thread.sleep(5)
            if (running()) shadowOf(Looper.getMainLooper()).idle() else {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                waited += 50
            }
        }
        // A reply may be posted just before the call count drops.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun running() = OkHttpUtils.mOkHttpClient.dispatcher().runningCallsCount() > 0

    /** Signs in on the launcher screen and returns the intent that it starts. */
    fun signIn(email: String = "user@example.com", password: String = "password"): Intent? {
        server
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etEmail).setText(email)
        login.findViewById<EditText>(R.id.etPassword).setText(password)
        login.findViewById<Button>(R.id.btnLogin).performClick()
        idle(500)
        return shadowOf(login).nextStartedActivity
    }
}
