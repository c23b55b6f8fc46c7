package com.github.kr328.clash

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.github.kr328.clash.remote.Broadcasts
import com.github.kr328.clash.remote.ClashClient
import com.github.kr328.clash.remote.ProfileClient
import com.github.kr328.clash.settings.UiSettings
import com.google.android.material.snackbar.Snackbar
import com.rocket.ef792a2e0dbdf51.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Base of every screen: sets the layout of getLayoutId, then calls initView, initData and
 * initListener in that order. It is a coroutine scope on the main thread, reaches the core and the
 * profiles through withClash and withProfile, and hears the core start and stop.
 */
abstract class BaseActivity : AppCompatActivity(), CoroutineScope by MainScope() {
    val mActivity: BaseActivity
        get() = this
    lateinit var rootView: View
    val uiSettings by lazy { UiSettings(this) }

    private val clashObserver = object : Broadcasts.Observer {
        override fun onStarted() {
            launch { onClashStarted() }
        }

        override fun onStopped(reason: String?) {
            launch { onClashStopped(reason) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Broadcasts.observers.add(clashObserver)
        // Screens that set their own content return 0 here.
        val layoutId = getLayoutId()
        if (layoutId != 0) {
            setContentView(layoutId)
            initView(savedInstanceState)
            initData(savedInstanceState)
            initListener()
        }
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        rootView = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
    }

    override fun onDestroy() {
        Broadcasts.observers.remove(clashObserver)
        cancel()
        super.onDestroy()
    }

    open fun getLayoutId(): Int = 0

    open fun initView(savedInstanceState: Bundle?) {}

    open fun initData(savedInstanceState: Bundle?) {}

    open fun initListener() {}

    suspend fun <T> withClash(block: suspend ClashClient.() -> T): T = ClashClient(this).block()

    suspend fun <T> withProfile(block: suspend ProfileClient.() -> T): T = ProfileClient(this).block()

    /**
     * Shows the message; a detail, when given, is one tap away.
     */
    fun showSnackbarException(message: String, detail: String? = null) {
        val snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG)
        if (detail != null) snackbar.setAction(R.string.detail) {
            AlertDialog.Builder(this).setTitle(message).setMessage(detail).show()
        }
        snackbar.show()
    }

    open suspend fun onClashStarted() {}

    open suspend fun onClashStopped(reason: String?) {}
}
