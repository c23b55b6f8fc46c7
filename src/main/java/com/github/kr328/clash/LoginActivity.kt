/*
 * Login screen: it checks that both fields are filled, sends them as a form, and on code 200 hands
 * the returned user to AccelerateActivity and closes itself. Any other code, or a network error,
 * shows a snackbar instead.
 */
package com.github.kr328.clash

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import bridge.Bridge
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.Utils
import com.github.kr328.clash.model.BaseResponse
import com.github.kr328.clash.model.UserInfo
import com.github.kr328.clash.utils.OkHttpUtils
import com.google.gson.reflect.TypeToken
import java.io.IOException
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response

/**
 * Launcher screen. It posts email and password to the login URL through OkHttpUtils' client, whose
 * cookie jar keeps the login cookies, and opens the main screen with the user.
 */
class LoginActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_login

    override fun initListener() {
        findViewById<Button>(R.id.btnLogin).setOnClickListener { login() }
    }

    private fun login() {
        // Only the email is trimmed; the password goes out exactly as typed, spaces included.
        val email = findViewById<EditText>(R.id.etEmail).text.toString().trim()
        val passwd = findViewById<EditText>(R.id.etPassword).text.toString()
        if (email.isEmpty() || passwd.isEmpty()) {
            showSnackbarException(getString(R.string.login_empty))
            return
        }
        // Bridge builds the login URL from the app's files directory; the version name and code go
        // along as headers.
        val request = Request.Builder()
            .post(FormBody.Builder().add("email", email).add("passwd", passwd).build())
            .url(Bridge.getLoginUrl(Utils.getApp().filesDir.absolutePath))
            .addHeader("version_name", AppUtils.getAppVersionName())
            .addHeader("version_code", AppUtils.getAppVersionCode().toString())
            .build()
        // Both overrides call super first, so the base callback's own handling runs before this
        // screen reacts.
        OkHttpUtils.enqueue(request, object : OkHttpUtils.CallbackWithDialog(this, getString(R.string.login_waiting)) {
            override fun success(response: Response, result: String) {
                super.success(response, result)
                // The TypeToken keeps the generic argument, so data is parsed as a UserInfo and
                // not as a plain map.
                val baseResponse: BaseResponse<UserInfo> =
                    GsonUtils.getGson().fromJson(result, object : TypeToken<BaseResponse<UserInfo>>() {}.type)
                if (baseResponse.code == 200) {
                    // UserInfo is Serializable, so it fits in the intent extra; finish takes the
                    // login screen off the back stack.
                    startActivity(Intent(mActivity, AccelerateActivity::class.java).putExtra("userInfo", baseResponse.data))
                    finish()
                } else {
                    // A null msg falls back to the generic failure text.
                    showSnackbarException(baseResponse.msg ?: getString(R.string.login_failed))
                }
            }

            override fun failed(call: Call, e: IOException) {
                super.failed(call, e)
                // The exception message becomes the detail, reachable through the snackbar's
                // action.
                showSnackbarException(getString(R.string.login_failed), e.message)
            }
        })
    }
}
