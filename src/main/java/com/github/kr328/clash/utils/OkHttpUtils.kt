/*
 * Runs the app's HTTP calls through one shared OkHttp client with 10-second timeouts. Its cookie
 * jar writes the cookies from the login response into SPUtils preferences and sends them again
 * only on three URLs, so the login call has to finish before those requests carry them. enqueue
 * reads each successful body on OkHttp's thread. It passes the body as is for two URLs and
 * otherwise Base64-decodes and RC4-decrypts it, then posts success or failed to the main thread.
 * MyNetCall is the callback contract, and the two classes at the end handle a relogin prompt and a
 * progress dialog.
 */
package com.github.kr328.clash.utils

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64

import androidx.appcompat.app.AlertDialog

import bridge.Bridge

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.Utils
import com.github.kr328.clash.BaseActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.microsoft.appcenter.http.HttpException
import com.rocket.ef792a2e0dbdf51.R
import com.umeng.analytics.MobclickAgent

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object OkHttpUtils {

    /**
     * Bound to the main looper; every MyNetCall callback is posted through it, so callbacks may
     * touch views.
     */
    @JvmField
    val handler: Handler = Handler(Looper.getMainLooper())

    @JvmField
    var mOkHttpClient: OkHttpClient

    init {
        val builder = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .cookieJar(object : CookieJar {

                // Matching compares whole URL strings, so a node URL with any extra query
                // parameter differs from what Bridge returns and gets no cookies.
                override fun loadForRequest(url: HttpUrl): MutableList<Cookie> {
                    val requestUrl=url.url().toString()
                    val cookieStore = mutableListOf<Cookie>()

                    // Only the node, user info and online requests carry the stored login cookies
                    if (requestUrl != Bridge.getNodeUrl(Utils.getApp().filesDir.absolutePath) &&
                        requestUrl != Bridge.getUserInfoUrl(Utils.getApp().filesDir.absolutePath)&&
                        requestUrl != Bridge.getOnlineUrl(Utils.getApp().filesDir.absolutePath)) {
                        return cookieStore
                    }
                    cookieStore.addAll(getLocalCookie())
                    return cookieStore
                }

                // Nothing is kept in memory: cookies are written only to preferences, and only
                // from the login response; cookies from any other response are dropped.
                override fun saveFromResponse(url: HttpUrl, cookies: MutableList<Cookie>) {

                    val requestUrl=url.url().toString()


                    if (requestUrl == Bridge.getLoginUrl(Utils.getApp().filesDir.absolutePath)) {
                        for (cookie in cookies) {
                            // Names match by prefix, and the first matching branch wins; a cookie
                            // named "uid2" is saved as uid. A later cookie with the same prefix
                            // overwrites the earlier value. Only the value and domain are kept,
                            // not path, expiry or flags.
                            when {
                                cookie.name().startsWith("uid") -> {
                                    SPUtils.getInstance().put("cookie_uid", cookie.value())
                                    SPUtils.getInstance().put("cookie_uid_domain", cookie.domain())
                                }
                                cookie.name().startsWith("email") -> {
                                    SPUtils.getInstance().put("cookie_email", cookie.value())
                                    SPUtils.getInstance().put("cookie_email_domain", cookie.domain())
                                }
                                cookie.name().startsWith("key") -> {
                                    SPUtils.getInstance().put("cookie_key", cookie.value())
                                    SPUtils.getInstance().put("cookie_key_domain", cookie.domain())
                                }
                                cookie.name().startsWith("ip") -> {
                                    SPUtils.getInstance().put("cookie_ip", cookie.value())
                                    SPUtils.getInstance().put("cookie_ip_domain", cookie.domain())
                                }
                                cookie.name().startsWith("expire_in") -> {
                                    SPUtils.getInstance().put("cookie_expire_in", cookie.value())
                                    SPUtils.getInstance().put("cookie_expire_in_domain", cookie.domain())
                                }
                            }
                        }
                    }
                }
            })
        mOkHttpClient = builder.build()

    }


    /**
     * 异步get请求
     * */
    fun getDataAsynFromNet(url: String, myNetCall: MyNetCall
    ) {
        //2, 创建一个Request
        val request = Request.Builder().get().url(url)
            .addHeader("version_name", AppUtils.getAppVersionName())
            .addHeader("version_code", AppUtils.getAppVersionCode().toString())
            .build()
        enqueue(request, myNetCall)
    }

    /**
     * Sends the request and hands the answer, decoded as below, to myNetCall on the main thread.
     * The sign-in POST uses it too.
     */
    fun enqueue(request: Request, myNetCall: MyNetCall) {
        //3，创建一个call对象,参数就是Request请求对象
        mOkHttpClient.newCall(request).enqueue(object : Callback {//请求加入调度，这里是异步get请求
            //请求失败所回调的方法
            override fun onFailure(call: Call, e: IOException) {
                // Network errors and timeouts arrive here on OkHttp's thread and are moved to the
                // main thread.
                handler.post { myNetCall.failed(call, e) }
            }

            //请求成功所回调的方法
            override fun onResponse(call: Call, response: Response) {
                var str: String
                val responseSuccess = response.isSuccessful
                if (responseSuccess) {
                    // string() reads the whole body and closes it; a missing body becomes an empty
                    // string, which then goes through the decode path below.
                    str = response.body()?.string() ?: ""

                    var url=request.url().url().toString()
                    LogUtils.d("OkhttpUtil","url:"+url+";originResult: "+str)
                    // Only these two URLs return plain text; every other successful body is
                    // treated as Base64 text holding RC4 ciphertext.
                    if (url== Bridge.getAvailableUrl()||
                        url == Bridge.getConfigUrl(Utils.getApp().filesDir.absolutePath)  ){
                        handler.post {
                            myNetCall.success(
                                response,
                                str
                            )
                        }
                    }else{
                        try {
                            // Invalid Base64 throws IllegalArgumentException, which the catch
                            // below turns into a failed callback.
                            val decodeBytes = Base64.decode(str, Base64.DEFAULT)
                            val decodeResult = RC4Base(decodeBytes,"RC4_KEY_PLACEHOLDER")
                            // Decrypted bytes become text with the platform default charset, which
                            // is UTF-8 on Android.
                            val decodeStr=  String(decodeResult)
                            handler.post { myNetCall.success(response, decodeStr)}
                            LogUtils.d("OkhttpUtil","url:"+url+" decodeResult :"+decodeStr)
                        }catch (e:Exception){
                            // The caller sees only a generic IOException. The raw body and the
                            // exception go to MobclickAgent twice, once as an error report and
                            // once as the "interface_parse_error" event.
                            handler.post { myNetCall.failed(call, IOException("解密失败")) }
                            var jsonObject=JsonObject()
                            jsonObject.addProperty("responseResult",str)
                            jsonObject.addProperty("ex",e.toString())
                            MobclickAgent.reportError(Utils.getApp(),jsonObject.toString())
                            var map= HashMap<String,Any>()
                            map["responseResult"]=str
                            map["ex"]=e.toString()
                            MobclickAgent.onEventObject(Utils.getApp(),"interface_parse_error",map)
                        }

                    }


                } else {
                    // For a non-2xx status the body is closed unread, and the status code is not
                    // passed on; the caller gets an IOException with a fixed message.
                    response.close()
                    handler.post { myNetCall.failed(call, IOException("error code")) }
                }
            }
        })
    }

    /** RC4 of the answers: key schedule, then the output stream with i and j from 0. */
    private fun RC4Base(data: ByteArray, key: String): ByteArray {
        val keyBytes = key.toByteArray()
        // The state starts as the identity permutation 0..255 and is then shuffled by the key.
        val s = IntArray(256) { it }
        var j = 0
        for (i in 0..255) {
            // The mask turns signed key bytes into 0..255, and the key repeats cyclically: with a
            // 5-byte key, step i=7 uses keyBytes[2].
            j = (j + s[i] + (keyBytes[i % keyBytes.size].toInt() and 0xFF)) and 0xFF
            val t = s[i]; s[i] = s[j]; s[j] = t
        }
        var i = 0
        j = 0
        // The output has the same length as data. Each byte is XORed with one keystream byte, so
        // applying the function twice with the same key gives back the input. First byte: i=1,
        // j=s[1], swap, then data[0] xor s[(s[1]+s[j]) and 0xFF].
        return ByteArray(data.size) { k ->
            i = (i + 1) and 0xFF
            j = (j + s[i]) and 0xFF
            val t = s[i]; s[i] = s[j]; s[j] = t
            (data[k].toInt() xor s[(s[i] + s[j]) and 0xFF]).toByte()
        }
    }

    /**
     * Rebuilds the login cookies from preferences in the order uid, email, key, ip, expire_in. A
     * name is left out when its stored value is empty, and each cookie takes its domain from the
     * matching _domain key.
     */
    fun getLocalCookie(): List<Cookie> {
        var list = mutableListOf<Cookie>()

        val uidCookie = SPUtils.getInstance().getString("cookie_uid", "")
        if (uidCookie.isNotEmpty()) {
            val builder = Cookie.Builder()
            builder.name("uid").value(SPUtils.getInstance().getString("cookie_uid", "")).domain(SPUtils.getInstance().getString("cookie_uid_domain", ""))
            list.add(builder.build())
        }

        val emailCookie = SPUtils.getInstance().getString("cookie_email", "")
        if (emailCookie.isNotEmpty()) {
            val builder = Cookie.Builder()
            builder.name("email").value(SPUtils.getInstance().getString("cookie_email", "")).domain(SPUtils.getInstance().getString("cookie_email_domain", ""))
            list.add(builder.build())
        }

        val keyCookie = SPUtils.getInstance().getString("cookie_key", "")
        if (keyCookie.isNotEmpty()) {
            val builder = Cookie.Builder()
            builder.name("key").value(SPUtils.getInstance().getString("cookie_key", "")).domain(SPUtils.getInstance().getString("cookie_key_domain", ""))
            list.add(builder.build())
        }

        val ipCookie = SPUtils.getInstance().getString("cookie_ip", "")
        if (ipCookie.isNotEmpty()) {
            val builder = Cookie.Builder()
            builder.name("ip").value(SPUtils.getInstance().getString("cookie_ip", "")).domain(SPUtils.getInstance().getString("cookie_ip_domain", ""))
            list.add(builder.build())
        }

        val expireInCookie = SPUtils.getInstance().getString("cookie_expire_in", "")
        if (expireInCookie.isNotEmpty()) {
            val builder = Cookie.Builder()
            builder.name("expire_in").value(SPUtils.getInstance().getString("cookie_expire_in", "")).domain(SPUtils.getInstance().getString("cookie_expire_in_domain", ""))
            list.add(builder.build())
        }
        return list
    }

    /**
     * enqueue calls these on the main thread. result is the plain or decrypted body text.
     */
    interface MyNetCall {
        fun success(response: Response, result: String)
        fun failed(call: Call, e: IOException)
    }

    /**
     * A subclass that overrides success must call super to keep the 401/403 check. failed does
     * nothing for any exception, including the IOExceptions that enqueue creates.
     */
    abstract class MyNetCallImpl(val mActivity: BaseActivity) : MyNetCall {
        override fun failed(call: Call, e: IOException) {
            if (e is HttpException) {
            }
        }
        override fun success(response: Response, result: String) {
            // Expects the result to be a JSON object with a numeric "code" field. For 401 or 403
            // it shows a non-cancelable dialog whose only button just closes it.
            val jsonObject = JsonParser.parseString(result).asJsonObject

            val code = jsonObject.get("code").asInt
            if (code == 401||code==403) {
                val builder = AlertDialog.Builder(
                    mActivity
                )
                builder.setTitle(R.string.tips)
                builder.setMessage(R.string.relogin)
                builder.setCancelable(false)
                builder.setPositiveButton(R.string.ok) { _, _ ->
                }
                builder.show()
            }
        }
    }

    /**
     * The dialog appears as the object is constructed, so create it on the main thread just before
     * enqueue. If the context is not an Activity, or the Activity is finishing, no dialog is shown
     * and both callbacks do nothing. Subclasses should call super so the dialog is dismissed.
     */
    open class CallbackWithDialog constructor(
        val context: Context,
        val msg:String) : MyNetCall {
        var dialog: ProgressDialog? = null

        init {
            if (context is Activity && !context.isFinishing) {
                dialog = ProgressDialog(this.context)
                dialog?.apply {
                    setCanceledOnTouchOutside(false)
                    setCancelable(false)
                    setMessage(msg)
                }
                dialog?.show()
            }
        }
        override fun failed(call: Call, e: IOException) {
            dialog?.apply {
                dismiss()
                // Clears the outer property, so a second callback finds null and skips dismiss.
                dialog = null
            }
        }

        override fun success(response: Response, result: String) {
            dialog?.apply {
                dismiss()
                dialog = null
            }
        }
    }
}
