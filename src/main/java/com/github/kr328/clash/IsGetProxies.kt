/*
 * Loads a profile file as YAML with SafeConstructor and fills the companion's proxyServerAddress
 * map with name → (server, port). It returns true only when a non-empty proxy list is found. It
 * reads the "Proxy" key first and falls back to "proxies". An unreadable file, or one whose top
 * level is not a map, returns false and leaves the map untouched.
 */
package com.github.kr328.clash

import android.util.Log
import com.blankj.utilcode.util.LogUtils
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import java.io.File
import java.io.FileInputStream

suspend fun AccelerateActivity.Companion.isGetProxies(profileFile: File): Boolean {
    var conf: Map<*, *>?
    val yaml = Yaml(SafeConstructor())
    try {
        val obj: Any? = FileInputStream(profileFile).use { yaml.load(it) }
        conf = if (obj is Map<*, *>) obj else null
    } catch (e: Exception) {
        LogUtils.log(Log.DEBUG, "AccelerateActivity", "解析配置文件出错")
        conf = null
    }
    if (conf == null) return false
    var proxyNameList = conf["Proxy"] as? List<Map<*, *>>
    if (proxyNameList == null || proxyNameList.isEmpty()) {
        proxyNameList = conf["proxies"] as? List<Map<*, *>>
    }
    if (proxyNameList == null || proxyNameList.isEmpty()) return false
    // The map is cleared only after a usable list is found. Entries with an empty name or server
    // are skipped, and a repeated name overwrites the earlier entry.
    proxyServerAddress.clear()
    proxyNameList.forEach { proxyName ->
        val name = proxyName["name"] as String
        val ip = proxyName["server"] as String
        // The port is passed through a string template before toInt, so both a YAML integer 7890
        // and a string "7890" become 7890.
        val port = "${proxyName["port"]}".toInt()
        if (name.isNotEmpty() && ip.isNotEmpty()) {
            proxyServerAddress[name] = Pair(ip, port)
        }
    }
    return true
}
