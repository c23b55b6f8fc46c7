/*
 * Runs once per process start. It sets up the utility library, starts listening for the core's
 * start and stop broadcasts, and fetches the remote config in the background.
 */
package com.github.kr328.clash

import android.app.Application
import bridge.Bridge
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.Utils
import com.github.kr328.clash.remote.Broadcasts
import com.github.kr328.clash.utils.OkHttpUtils
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import okhttp3.Call
import okhttp3.Response

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Must come first, since SPUtils and Utils.getApp used later need it.
        Utils.init(this)
        Broadcasts.register(this)
        // The config answers plain JSON; it is kept where initConfig reads it.
        OkHttpUtils.getDataAsynFromNet(Bridge.getConfigUrl(filesDir.absolutePath), object : OkHttpUtils.MyNetCall {
            override fun success(response: Response, result: String) {
                try {
                    // The cache is written only after the text parses as a JSON object; passing
                    // true commits it synchronously.
                    config = JsonParser.parseString(result).asJsonObject
                    SPUtils.getInstance().put("config", result, true)
                } catch (e: Exception) {
                    // An unreadable config keeps the cached one.
                }
            }

            // A failed request leaves config as it was.
            override fun failed(call: Call, e: IOException) {}
        })
    }

    companion object {
        /**
         * Shared by the whole process and null until a config arrives.
         */
        var config: JsonObject? = null
        var online: JsonObject? = null
    }
}
