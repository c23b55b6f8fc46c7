/*
 * Shows the proxies of one proxy group, whose name arrives in the intent as defaultProxyGroup, as
 * a selectable list, and lets the user switch the active proxy, probe latency or update the active
 * profile. refreshList asks withClash for the general settings and all groups, runs them through
 * Pipeline and loads the matching group's proxies into LinesAdapter. getProxyServerAddress reads
 * the active profile's YAML into AccelerateActivity.proxyServerAddress, keyed by lowercased proxy
 * name, and the adapter uses those entries for TCP connect probes once ping mode is on. An
 * optional remote status response is kept in MainApplication.online and shown on each row. Picking
 * an inactive row applies the selection, saves its name and returns it as the activity result.
 */
package com.github.kr328.clash

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bridge.Bridge
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.Utils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.github.kr328.clash.adapter.ProxyAdapter
import com.github.kr328.clash.pipeline.Pipeline
import com.github.kr328.clash.remote.Broadcasts
import com.github.kr328.clash.remote.ProfileClient
import com.github.kr328.clash.service.ProfileProcessor
import com.github.kr328.clash.service.clash.module.ReloadModule
import com.github.kr328.clash.utils.OkHttpUtils
import com.google.gson.JsonParser
import de.hdodenhof.circleimageview.CircleImageView
import java.io.FileInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Response
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

class LinesActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_lines
    }

    /**
     * Guards refreshList so that only one refresh runs at a time; menuRefresh can call refreshList
     * twice in a row, directly and through getProxyServerAddress, and the second call is dropped
     * while the first still holds the lock.
     */
    val refreshMutex = Mutex()
    private lateinit var linesAdapter: LinesAdapter
    private lateinit var defaultProxyGroup: String
    /**
     * Read once, on first use. When the config, its "online" object or the "enable" value is
     * missing, this defaults to true, so rows show remote status instead of the proxy summary.
     */
    private val lineStatusEnable: Boolean by lazy {
        MainApplication.config?.get("online")?.asJsonObject?.get("enable")?.asBoolean ?: true
    }
    override fun initData(savedInstanceState: Bundle?) {
        // Without a group name there is nothing to list, so an empty or missing extra finishes the
        // activity.
        defaultProxyGroup = intent?.getStringExtra("defaultProxyGroup") ?: ""
        if (defaultProxyGroup == "") finish()
        refreshList()
        if (lineStatusEnable) {
            val onlineUrl = Bridge.getOnlineUrl(Utils.getApp().filesDir.absolutePath)
            // A network failure is ignored, so MainApplication.online keeps its previous value and
            // rows without an entry fall back to the unknown status in convert.
            OkHttpUtils.getDataAsynFromNet(onlineUrl, object : OkHttpUtils.MyNetCall {
                override fun failed(call: Call, e: IOException) {

                }

                override fun success(response: Response, result: String) {
                    try {
                        val jsonObject = JsonParser.parseString(result).asJsonObject
                        val code = jsonObject.get("code").asInt
                        // Only a response whose code is 200 replaces MainApplication.online as a
                        // whole; every row is then rebound so that convert picks up the new text
                        // and colors.
                        if (code == 200) {
                            val onlineData = jsonObject.get("data")
                            MainApplication.online = onlineData.asJsonObject
                            linesAdapter.notifyDataSetChanged()
                        }
                    } catch (e: Exception) {
                        // 解析异常处理
                        Log.d("AccelerateActivity", "get online config: $e")
                    }

                }
            })
        }
    }

    /**
     * Starts as false; once the ping menu sets it, every later bind of a row starts a new connect
     * probe, because nothing resets it.
     */
    private var isPing: Boolean = false
    override fun initView(savedInstanceState: Bundle?) {
        setSupportActionBar(findViewById(R.id.toolbar))

        // The address map is loaded from the profile only when it is still empty, so entries
        // loaded earlier are reused.
        if (AccelerateActivity.proxyServerAddress.isNullOrEmpty()) {
            launch {
                withProfile {
                    getProxyServerAddress()
                }

            }
        }
        linesAdapter = LinesAdapter().apply {
            setOnItemClickListener { adapter, view, position ->
        val item = adapter?.getItem(position) as ProxyAdapter.ProxyInfo
            // Clicking the row that is already active does nothing.
            if (!item.active) {
                val group = defaultProxyGroup
                val name = item.name

                this@LinesActivity.launch {
                    val proxyMode = SPUtils.getInstance().getInt("proxyMode", -1)
                    // With proxyMode 0 the GLOBAL group is set before the chosen group; with any
                    // other value, including the default -1, the chosen group is set first. Both
                    // always end up on the same name.
                    withClash {
                        // 切换到 name 这个节点时候，需要将SELECTOR 和 GLOBAL 绑定
                        if (proxyMode != 0) {
                            setSelectProxy(group, name)
                            setSelectProxy("GLOBAL", name)
                        } else {
                            setSelectProxy("GLOBAL", name)
                            setSelectProxy(group, name)
                        }
                    }

                }
                // Updates the local list right away, outside the coroutine, so exactly one row is
                // marked active. For example, a click on position 2 of 5 sets only data[2] active
                // and stores its name as nodeName.
                val data = linesAdapter.data
                var nodeName = ""
                for (i in data.indices) {
                    if (i == position) {
                        nodeName = data[i].name
                        data[i] = data[i].copy(active = true)
                    } else {
                        data[i] = data[i].copy(active = false)
                    }
                }
                linesAdapter.setNewData(data)
                SPUtils.getInstance().put("curNodeName", nodeName, true)
                // The caller receives the chosen name in the "curNodeName" extra; it is also saved
                // under the same key in SPUtils with a synchronous commit.
                var intent = Intent().apply {
                    putExtra("curNodeName", nodeName)
                }
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
            // Binds the adapter to the list view; the block below then sets the list's layout
            // manager and adapter.
            bindToRecyclerView(findViewById(R.id.rvLines))

        }
        
        findViewById<RecyclerView>(R.id.rvLines).apply {
            layoutManager = LinearLayoutManager(
                mActivity
            )
            adapter = linesAdapter
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu is added only when the base class accepts creating one; otherwise no menu is
        // shown.
        if (!super.onCreateOptionsMenu(menu)) return false

        menuInflater.inflate(R.menu.menu_lines, menu)
        return true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuPing -> {
                // Probes and profile updates are refused while the VPN is running; a snackbar
                // explains why.
                if (Broadcasts.vpnRunning) {
                    showSnackbarException(StringUtils.getString(R.string.only_allow_ping_on_not_runing))
                } else {
                    isPing = true
                    linesAdapter.notifyDataSetChanged()
                }
            }
            R.id.menuRefresh -> {
                if (Broadcasts.vpnRunning) {
                    showSnackbarException(StringUtils.getString(R.string.only_allow_update_on_not_runing))
                } else {
                    launch {
                        withProfile {
                            // Without an active profile nothing happens and no message is shown.
                            val activeProfile = queryActive()?: return@withProfile
                            showSnackbarException(StringUtils.getString(R.string.updateing_node))
                            try {
                                // The profile is fetched and written on the IO dispatcher. Any
                                // exception in the update, the reload or the list refresh falls
                                // through to the failure snackbar with the exception text.
                                withContext(Dispatchers.IO) {
                                    ProfileProcessor.createOrUpdate(
                                        mActivity,
                                        activeProfile
                                    )
                                }
                                ReloadModule(mActivity).reload()
                                delay(1000)
                                // Re-reads the server addresses from the updated profile; since
                                // the VPN is not running here, that call also refreshes the list,
                                // right before the explicit refreshList below.
                                withProfile {
                                    getProxyServerAddress()
                                }
                                refreshList()
                                showSnackbarException(StringUtils.getString(R.string.update_node_success))
                            }catch (e:Exception){
                                showSnackbarException(StringUtils.getString(R.string.update_node_failed), e.toString())
                            }
                        }

                    }
                }

            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }


    /**
     * Loads the proxies of defaultProxyGroup into the adapter and scrolls to the active one. The
     * work runs in a coroutine, so the method returns at once.
     */
    fun refreshList(fast: Boolean = false) {
        launch {
            // tryLock drops a refresh while another one is still running instead of queueing it.
            // The lock is released at the end of this coroutine, also when a query throws.
            if (!refreshMutex.tryLock()) return@launch
            try {
                val general = withClash {
                    queryGeneral()
                }
                LogUtils.log(Log.DEBUG, "LinesActivity", "原始general = $general")
                val groups = withClash {
                    queryAllProxyGroups()
                }
                val mergePrefixPipeline = Pipeline(
                        groups,
                        uiSettings
                    ).mergePrefix()
                val sortedPipeline = Pipeline(
                        groups,
                        uiSettings
                    ).sort()

                // The element list comes from the sorted pipeline, combined with the input of the
                // mergePrefix pipeline and the general settings.
                val newList = sortedPipeline.toAdapterElement(mergePrefixPipeline.input, general)

                LogUtils.log(Log.DEBUG, "LinesActivity", "newList = ${newList}")
                if (newList.isNotEmpty()) {
                    // Picks the last element whose name equals defaultProxyGroup. If none matches,
                    // index 0 stays, so the first group is shown.
                    var groupIndex = 0
                    newList.forEachIndexed { index, element ->
                        if (element.name == defaultProxyGroup) groupIndex = index
                    }
                    val proxies = newList[groupIndex].proxies
                    linesAdapter.setNewData(proxies)
                    // 滚动到默认选中项
                    var selectedIndex = 0
                    // Scrolls to the last active proxy, or to the top when none is active.
                    proxies.forEachIndexed { index, proxy ->
                        if (proxy.active) selectedIndex = index
                    }
                    findViewById<RecyclerView>(R.id.rvLines).scrollToPosition(selectedIndex)

                }else{
                    showSnackbarException(StringUtils.getString(R.string.no_lines_msg))
                }
            } finally {
                refreshMutex.unlock()
            }
        }
    }

    /**
     * Fills the shared address map from the active profile file. When the file is missing, can't
     * be parsed or has no proxy list, the map is left as it was.
     */
    private suspend fun ProfileClient.getProxyServerAddress() {
        val activeProfile = queryActive()?: return
        val resolveProfileFile = resolveProfileFile(mActivity, activeProfile.id)
        if (!resolveProfileFile.exists()) {
            LogUtils.log(Log.DEBUG, "LinesActivity", "未获取到配置文件")
            return
        } else {
            LogUtils.log(Log.DEBUG, "LinesActivity", "配置文件路径" + resolveProfileFile.absolutePath)
        }
        val loadResult = withContext(Dispatchers.IO) {
            val yamlProfile = try {
                // SafeConstructor builds only plain YAML types such as maps, lists and strings.
                // Any read or parse error is logged, and a top level that is not a map also gives
                // null.
                FileInputStream(resolveProfileFile).use { Yaml(SafeConstructor()).load<Any>(it) } as? Map<*, *>
            } catch (e: Exception) {
                LogUtils.log(Log.DEBUG, "LinesActivity", "解析订阅文件出错${e}")
                null
            }
            if (yamlProfile == null) return@withContext false
            // The "Proxy" key is tried first; when it is missing or empty, the "proxies" key is
            // used instead.
            var rawProxies = yamlProfile["Proxy"] as? List<*>
            if (rawProxies.isNullOrEmpty()) {
                rawProxies = yamlProfile["proxies"] as? List<*>
            }
            if (rawProxies.isNullOrEmpty()) return@withContext false

            // The map is cleared only after a non-empty proxy list is found, so a bad profile
            // doesn't wipe addresses that were loaded earlier.
            AccelerateActivity.proxyServerAddress.clear()

            @Suppress("UNCHECKED_CAST")
            val proxies = rawProxies as List<Map<*, *>>
            for (proxy in proxies) {
                val name = proxy["name"] as String
                val address = proxy["server"] as String
                // Going through toString accepts a numeric port as well as a numeric string, so
                // both 443 and "443" give 443.
                val port = proxy["port"].toString().toInt()

                // Entries with an empty name or server are skipped. Names are lowercased with the
                // default locale, which is how convert looks them up.
                if (name.isNotEmpty() && address.isNotEmpty()) {
                    AccelerateActivity.proxyServerAddress[name.toLowerCase(Locale.getDefault())] = Pair(address, port)
                }
            }
            return@withContext true
        }
        if (loadResult) {
            // The list is refreshed only while the VPN is not running.
            if (!Broadcasts.vpnRunning) refreshList()
            LogUtils.log(Log.DEBUG, "LinesActivity", "配置文件proxyList=${AccelerateActivity.proxyServerAddress}")
        } else {
            LogUtils.log(Log.DEBUG, "LinesActivity", "未获取到代理列表")
        }
    }

    /**
     * Binds one ProxyInfo per row: a flag, the name, a status text, the selection radio and, in
     * ping mode, a measured connect delay.
     */
    inner class LinesAdapter : BaseQuickAdapter<ProxyAdapter.ProxyInfo,BaseViewHolder>(R.layout.layout_lines_item) {

        val regex =
            "(美国|香港|新加|日本|回国|中国|台湾|菲律|俄罗|韩国|德国|英国|法国|越南|印度|印尼|澳门|马来|荷兰|罗马|澳大)"
        /**
         * The first match of this alternation in a proxy name selects the flag drawable from
         * countries below.
         */
        val pattern = Pattern.compile(regex)
        val countries = mapOf(
            "美国" to R.drawable.us,
            "香港" to R.drawable.hk,
            "新加" to R.drawable.sg,
            "日本" to R.drawable.jp,
            "回国" to R.drawable.cn,
            "中国" to R.drawable.cn,
            "台湾" to R.drawable.tw,
            "菲律" to R.drawable.ph,
            "俄罗" to R.drawable.ru,
            "韩国" to R.drawable.kr,
            "德国" to R.drawable.de,
            "英国" to R.drawable.gb,
            "法国" to R.drawable.fr,
            "越南" to R.drawable.vn,
            "印度" to R.drawable.`in`,
            "印尼" to R.drawable.id,
            "澳门" to R.drawable.mo,
            "马来" to R.drawable.my,
            "荷兰" to R.drawable.nl,
            "罗马" to R.drawable.ro,
            "澳大" to R.drawable.au
        )
        val proxyServerAddress: MutableMap<String, Pair<String, Int>> =
            AccelerateActivity.proxyServerAddress

        override fun convert(helper: BaseViewHolder, item: ProxyAdapter.ProxyInfo?) {
            if (item == null) return
            val matcher = pattern.matcher(item.name)
            var country = ""
            if (matcher.find()) {
                country = matcher.group()
            }
            // With no match, country stays empty, which is not a key of the map, so the launcher
            // icon is shown.
            val drawableId = countries[country] ?: R.mipmap.ic_launcher
            val ivFlag = helper.getView<CircleImageView>(R.id.ivFlag)
            ivFlag.setImageResource(drawableId)
            helper.setText(R.id.tvName, item.name)
            // With online status turned off, the row shows the proxy summary in the subtitle
            // color.
            if (!lineStatusEnable) {
                helper.setTextColor(R.id.tvLineStatus, ColorUtils.getColor(R.color.subTitleColor))
                helper.setText(R.id.tvLineStatus, item.summary)
            } else {
                // Entries are looked up by the exact, case-sensitive proxy name and must have
                // "text" and "color" strings. The color goes through Color.parseColor, so a value
                // such as "#4CAF50" is accepted.
                val element = MainApplication.online?.get(item.name)
                if (element != null) {
                    val asJsonObject = element.asJsonObject
                    val text = asJsonObject.get("text").asString
                    val color = asJsonObject.get("color").asString
                    helper.setText(R.id.tvLineStatus, text)
                    helper.setTextColor(R.id.tvLineStatus, Color.parseColor(color))
                } else {
                    helper.setTextColor(R.id.tvLineStatus, ColorUtils.getColor(R.color.delay_high))
                    helper.setText(R.id.tvLineStatus, StringUtils.getString(R.string.unknown))
                }

            }

            val radio = helper.getView<RadioButton>(R.id.radio)
            radio.isChecked = item.active


            // Probes run only in ping mode and only while the VPN is off; a name without an
            // address entry gets no probe.
            if (!Broadcasts.vpnRunning && isPing) {
                // Reads the row again from mData at the holder's layout position and looks it up
                // with the same lowercasing used when the map was filled.
                val item = mData[helper.layoutPosition]
                val proxy = proxyServerAddress[item.name.toLowerCase(Locale.getDefault())]
                if (proxy != null) {
                    val (serverAddress, port) = proxy
                    val tvDelay = helper.getView<TextView>(R.id.tvDelay)
                    // Rows are recycled, so the view is tagged with the server being probed. A
                    // result is written only if the tag still matches when the probe ends, which
                    // keeps a late result off a row that now shows another server.
                    tvDelay.tag = serverAddress
                    this@LinesActivity.launch {
                        try {
                            val delay = withContext(Dispatchers.IO) {
                                // The delay is the wall-clock time of a plain TCP connect with a
                                // 3000 ms timeout; the socket is closed right after connecting.
                                val startTime = System.currentTimeMillis()
                                val socket = Socket()
                                socket.use {
                                    it.connect(InetSocketAddress(serverAddress, port), 3000)
                                }
                                System.currentTimeMillis() - startTime
                            }
                            if (tvDelay.tag == serverAddress) {
                                tvDelay.text = "${delay}ms"
                                // For example, 85 ms is shown in the low-delay color and 200 ms in
                                // the mid-delay color.
                                if (delay < 160) {
                                    tvDelay.setTextColor(ColorUtils.getColor(R.color.delay_low))
                                } else {
                                    tvDelay.setTextColor(ColorUtils.getColor(R.color.delay_mid))
                                }
                            }
                        } catch (e: Exception) {
                            // Any failure, such as a timeout after 3000 ms or an unresolvable
                            // host, shows the timeout text in the high-delay color.
                            if (tvDelay.tag == serverAddress) {
                                tvDelay.setText(R.string.time_out)
                                tvDelay.setTextColor(ColorUtils.getColor(R.color.delay_high))
                            }
                        }
                    }
                }

            }

        }
    }


}
