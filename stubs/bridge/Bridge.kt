// Stand-in for the vendor's Go library (package bridge): it builds the vendor API URLs on one base
// (System property "bridge.api") and keeps the proxy core's state (profile groups, selection, mode).
// It carries no traffic.
package bridge

import com.google.gson.Gson
import java.net.URI
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

@Suppress("UNUSED_PARAMETER")
object Bridge {

    private fun base(): String =
        (System.getProperty("bridge.api") ?: error("System property bridge.api is not set")).trimEnd('/')

    private fun url(path: String) = base() + path

    fun getLoginUrl(dir: String) = url("/auth/login")
    fun getUserInfoUrl(dir: String) = url("/user/info")
    fun getNoticeUrl(dir: String) = url("/notice")
    fun getOnlineUrl(dir: String) = url("/user/online")
    fun getConfigUrl(dir: String) = url("/config")
    fun getNodeUrl(dir: String) = url("/user/node")
    fun getShareUrl(dir: String) = url("/page/share")
    fun getBuyUrl(dir: String) = url("/page/buy")
    fun getAvailableUrl() = url("/available")

    /** Resolves a relative nav link (with or without a leading '/') on the API base. */
    fun getLinkUrl(link: String, dir: String): String = URI(base() + "/").resolve(link).toString()

    private class Group(val name: String, val type: String, val all: List<String>) {
        var now = all.firstOrNull() ?: ""
    }

    private var proxies = LinkedHashMap<String, String>()
    private var groups = listOf<Group>()
    private var mode = "rule"

    @Synchronized
    fun reset() {
        proxies = LinkedHashMap()
        groups = emptyList()
        mode = "rule"
    }

    /** Loads a profile; throws on text that is not a YAML mapping. */
    @Synchronized
    fun loadProfile(yaml: String) {
        val conf = Yaml(SafeConstructor()).load<Any?>(yaml) as? Map<*, *>
            ?: throw IllegalArgumentException("Invalid profile")
        val loaded = LinkedHashMap<String, String>()
        ((conf["proxies"] ?: conf["Proxy"]) as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
            .forEach { loaded["${it["name"]}"] = "${it["type"]}" }
        val selects = ((conf["proxy-groups"] ?: conf["Proxy Group"]) as? List<*>).orEmpty()
            .filterIsInstance<Map<*, *>>().filter { it["name"] != "GLOBAL" }
            .map { g -> Group("${g["name"]}", "${g["type"]}", (g["proxies"] as? List<*>).orEmpty().map { "$it" }) }
        proxies = loaded
        groups = selects + Group("GLOBAL", "select", loaded.keys.toList())
    }

    @Synchronized
    fun queryMode(): String = mode

    @Synchronized
    fun setMode(mode: String) {
        require(mode in listOf("rule", "global", "direct")) { "Unknown mode $mode" }
        this.mode = mode
    }

    /** JSON array of groups: name, type, now and all (members with their type), GLOBAL last. */
    @Synchronized
    fun queryGroups(): String = Gson().toJson(groups.map { g ->
        mapOf("name" to g.name, "type" to g.type, "now" to g.now, "all" to g.all.map { member ->
            mapOf("name" to member,
                "type" to (proxies[member] ?: groups.find { it.name == member }?.type ?: member.lowercase()))
        })
    })

    @Synchronized
    fun selectProxy(group: String, name: String): Boolean {
        val g = groups.find { it.name == group } ?: return false
        if (g.type != "select" || name !in g.all) return false
        g.now = name
        return true
    }
}
