// Stand-in for the vendor's API server: sign-in with cookies, user info, notice, online status,
// config, node list, pages and the subscription YAML, all from /stubserver/data.json and the request.
package stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class ApiServer(port: Int = 0) {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val data = JsonParser.parseString(
        ApiServer::class.java.getResource("/stubserver/data.json")!!.readText()).asJsonObject
    private val users = data["users"].asJsonArray.map { it.asJsonObject }
    private val nodes = data["nodes"].asJsonArray.map { it.asJsonObject }
    private val traffic = ConcurrentHashMap<String, Long>()
    private val sessions = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
    }

    fun start(): ApiServer = apply { server.start() }

    fun stop() = server.stop(0)

    /** Gives the user [bytes] more traffic; only tests call it. */
    fun grantTraffic(email: String, bytes: Long) {
        traffic.merge(email, bytes) { a, b -> a + b }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val host = ex.requestHeaders.getFirst("Host") ?: "${server.address.hostString}:$port"
        when {
            path == "/auth/login" -> login(ex, host)
            path == "/user/info" -> signedIn(ex) { userJson(it, host) }
            path == "/user/node" -> signedIn(ex) { gson.toJsonTree(nodes.map { n -> n["name"].asString }) }
            path == "/user/online" -> signedIn(ex) {
                JsonObject().apply { nodes.forEach { n -> add(n["name"].asString, JsonObject().apply {
                    add("text", n["text"]); add("color", n["color"]) }) } }
            }
            path == "/notice" -> encoded(ex, 200, "ok", data["notice"])
            path == "/config" -> send(ex, 200, data["config"].toString().replace("{host}", host), "application/json")
            path == "/available" -> send(ex, 200, """{"code":200,"data":true}""", "application/json")
            path.startsWith("/sub/") -> subscription(ex, path.removePrefix("/sub/"), URI("http://$host").host)
            path.startsWith("/page/") && data["pages"].asJsonObject.has(path.removePrefix("/page/")) -> {
                val title = data["pages"].asJsonObject[path.removePrefix("/page/")].asString
                send(ex, 200, "<html><head><title>$title</title></head><body><h1>$title</h1></body></html>", "text/html")
            }
            else -> send(ex, 404, "Not found", "text/plain")
        }
    }

    private fun login(ex: HttpExchange, host: String) {
        val form = ex.requestBody.readBytes().toString(Charsets.UTF_8).split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val email = form["email"].orEmpty()
        val passwd = form["passwd"].orEmpty()
        if (email.isEmpty() || passwd.isEmpty()) return encoded(ex, 400, "Email and password are required", null)
        val user = users.find { it["email"].asString == email && it["passwd"].asString == passwd }
            ?: return encoded(ex, 403, "Wrong email or password", null)
        val key = UUID.randomUUID().toString().replace("-", "")
        val uid = user["uid"].asString
        sessions[key] = uid
        val expire = System.currentTimeMillis() / 1000 + 7 * 24 * 3600
        listOf("uid" to uid, "email" to email, "key" to key, "ip" to ex.remoteAddress.address.hostAddress,
            "expire_in" to "$expire").forEach { (n, v) -> ex.responseHeaders.add("Set-Cookie", "$n=$v; Path=/") }
        encoded(ex, 200, "ok", userJson(user, host))
    }

    private fun signedIn(ex: HttpExchange, answer: (JsonObject) -> Any) {
        val cookies = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.filter { '=' in it }
            .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
        val uid = cookies["key"]?.let { sessions[it] }
        val user = users.find { uid != null && it["uid"].asString == uid && uid == cookies["uid"] }
            ?: return encoded(ex, 401, "Please sign in", null)
        encoded(ex, 200, "ok", answer(user))
    }

    private fun left(user: JsonObject) = traffic[user["email"].asString] ?: 0L

    private fun userJson(user: JsonObject, host: String) = JsonObject().apply {
        listOf("true_name", "class_expire", "class", "defaultProxy").forEach { add(it, user[it]) }
        addProperty("pc_sub", "http://$host/sub/${user["token"].asString}")
        add("traffic", JsonObject().apply { addProperty("total", left(user)); addProperty("used", 0) })
    }

    private fun subscription(ex: HttpExchange, token: String, hostName: String) {
        val user = users.find { it["token"].asString == token } ?: return send(ex, 404, "Not found", "text/plain")
        val list = if (left(user) > 0) nodes else emptyList()
        val q = { s: String -> gson.toJson(s) }
        val yaml = StringBuilder("proxies:").append(if (list.isEmpty()) " []\n" else "\n")
        list.forEach { n ->
            yaml.append("  - {name: ${q(n["name"].asString)}, type: ss, server: ${q(hostName)}, port: ${n["port"]}, ")
                .append("cipher: ${q(n["cipher"].asString)}, password: ${q(n["password"].asString)}}\n")
        }
        yaml.append("proxy-groups:")
        if (list.isEmpty()) yaml.append(" []\n") else yaml.append("\n  - {name: ${q(user["defaultProxy"].asString)}, type: select, proxies: ")
            .append(gson.toJson(list.map { it["name"].asString })).append("}\n")
        send(ex, 200, yaml.toString(), "text/yaml")
    }

    private fun encoded(ex: HttpExchange, code: Int, msg: String?, body: Any?) {
        val json = JsonObject().apply {
            addProperty("code", code)
            msg?.let { addProperty("msg", it) }
            body?.let { add("data", gson.toJsonTree(it)) }
        }
        val rc4 = Cipher.getInstance("ARCFOUR").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec("RC4_KEY_PLACEHOLDER".toByteArray(), "ARCFOUR")) }
        val bytes = rc4.doFinal(gson.toJson(json).toByteArray())
        send(ex, 200, Base64.getEncoder().encodeToString(bytes), "text/plain")
    }

    private fun send(ex: HttpExchange, status: Int, text: String, type: String) {
        val bytes = text.toByteArray()
        ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

fun main(args: Array<String>) {
    val server = ApiServer(args.getOrNull(0)?.toInt() ?: 0).start()
    println("ApiServer listening on port ${server.port}")
    Thread.currentThread().join()
}
