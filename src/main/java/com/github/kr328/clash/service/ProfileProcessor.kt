/*
 * Fetches a profile's YAML over HTTP with the shared OkHttp client and writes it to the profile's
 * file. ProfileClient.commitAsync calls it before checking the proxies.
 */
package com.github.kr328.clash.service

import android.content.Context
import com.github.kr328.clash.resolveProfileFile
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.utils.OkHttpUtils
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.Request

object ProfileProcessor {
    /**
     * Downloads the profile's URL into its file; any failure is an IOException.
     */
    suspend fun createOrUpdate(context: Context, profile: Profile) = withContext(Dispatchers.IO) {
        // HttpUrl.parse gives null for anything that is not a well-formed http or https URL.
        val url = HttpUrl.parse(profile.uri.toString()) ?: throw IOException("Invalid URL ${profile.uri}")
        OkHttpUtils.mOkHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code()}")
            // The body replaces the whole file, and use closes the response even when a step
            // throws.
            resolveProfileFile(context, profile.id).writeText(response.body()!!.string())
        }
    }
}
