/*
 * Main screen after login: it shows the account summary, a start button whose animation follows
 * the VPN state, a side drawer built from config, and a one-time guide. initData reads the
 * UserInfo extra, restores the cached config, fills the account views and starts the notice and
 * online-config requests. The node path runs startUpdate, then updateNodeInfo, then
 * getProxyServerAddress: the profile is refreshed and reloaded, the proxy groups are read back,
 * the active line is picked, and shadowsocks server addresses are collected into the shared
 * companion map. State moves through SPUtils keys ("proxyMode", "curNodeName", "isFirstLaunch",
 * "config") and MainApplication.config/online. Child screens report back through request codes 0
 * (lines), 1, 3 (browser) and 4 (proxy mode).
 */
package com.github.kr328.clash

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import bridge.Bridge
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.Utils
import com.github.kr328.clash.core.model.General
import com.github.kr328.clash.model.NoticeInfo
import com.github.kr328.clash.model.State
import com.github.kr328.clash.model.UserInfo
import com.github.kr328.clash.pipeline.Pipeline
import com.github.kr328.clash.remote.Broadcasts
import com.github.kr328.clash.service.ProfileProcessor
import com.github.kr328.clash.service.ServiceStatusProvider
import com.github.kr328.clash.service.clash.module.ReloadModule
import com.github.kr328.clash.utils.OkHttpUtils
import com.github.kr328.clash.weight.CustomView
import com.github.kr328.clash.weight.NewSpeedView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.rocket.ef792a2e0dbdf51.R
import java.io.IOException
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Response
import zhy.com.highlight.HighLight
import zhy.com.highlight.shape.CircleLightShape
import zhy.com.highlight.shape.RectLightShape

class AccelerateActivity : BaseActivity() {
    /**
     * Account data from the "userInfo" intent extra and from GetUserInfoCallback; while null,
     * updateUserInfo leaves every view untouched.
     */
    var userInfo: UserInfo? = null
    /**
     * Name of the proxy group whose active member becomes the current line in updateNodeInfo, and
     * it is handed to LinesActivity.
     */
    var defaultProxyGroup: String = ""
    var isClickSpeed = false
    /**
     * Mirrors the tvCurLine text and the persisted "curNodeName" preference.
     */
    var curNodeName = ""
    /**
     * Retries left for the online-config request. It is post-decremented, so a start value of 3
     * allows three retries (four requests), and any success response sets it back to 3.
     */
    var retryOnlineConfigTime = 3
    /**
     * Drives the when in updateNodeInfo: 2 means wait and query again, 1 means refresh the
     * profile, and any other value shows the no-lines message.
     */
    var retryLoadLineTimes = 2
    /**
     * Set by onHelpClick and consumed by onDrawerClosed, so the guide replays only after the
     * drawer has actually closed.
     */
    var isUseHelpClick = false
    var isFirstEnter = true
    /**
     * Changes window flags before the layout is returned. On Android the status bar color only
     * takes effect when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set and FLAG_TRANSLUCENT_STATUS is
     * cleared, so both steps are needed for the transparent bar.
     */
    override fun getLayoutId(): Int {
        val window = getWindow()

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // The existing flags are OR-ed in, so they are kept while the content is laid out beneath
        // the status bar.
        window.getDecorView().setSystemUiVisibility(
            window.getDecorView().getSystemUiVisibility() or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        window.setStatusBarColor(Color.TRANSPARENT)

        return R.layout.activity_accelerate
    }

    override fun initData(savedInstanceState: Bundle?) {
        userInfo = intent.getSerializableExtra("userInfo") as? UserInfo
        // A safe call followed by toString(), so a missing extra gives the text "null" rather than
        // an empty string.
        defaultProxyGroup = userInfo?.defaultProxy.toString()
        // Must run before updateUserInfo, which reads "levelDesc" from MainApplication.config to
        // label the member level.
        initConfig()
        // false is passed through to runUpdateProfile when the user has a subscription link.
        updateUserInfo(false)
        //请求通知
        OkHttpUtils.getDataAsynFromNet(Bridge.getNoticeUrl(Utils.getApp().filesDir.absolutePath), NoticeCallback(this))

        // Puts the start button in line with Broadcasts.vpnRunning on entry.
        updateClashStatus()

        getOnlineConfig()

    }

    /**
     * Runs only when config "online.enable" is true. A missing config, key or value counts as
     * true. On success the "data" object is stored in MainApplication.online, and each failure
     * calls this method again until the retry budget runs out.
     */
    fun getOnlineConfig(){
        val isNeedOnline = MainApplication.config?.get("online")?.asJsonObject?.get("enable")?.asBoolean  ?: true
        if (isNeedOnline){
            OkHttpUtils.getDataAsynFromNet(Bridge.getOnlineUrl(Utils.getApp().filesDir.absolutePath), object : OkHttpUtils.MyNetCallImpl(mActivity) {
                override fun failed(call: Call, e: IOException) {
                    super.failed(call, e)
                    if (retryOnlineConfigTime-- > 0){
                        getOnlineConfig()
                    }
                }

                override fun success(response: Response, result: String) {
                    try {
                        // Parsing is inside the try, so a malformed body or a missing
                        // "code"/"data" key is only logged and MainApplication.online keeps its
                        // previous value.
                        super.success(response, result)
                        val jsonObject = JsonParser.parseString(result).asJsonObject
                        val code = jsonObject.get("code").asInt
                        if (code == 200){
                            MainApplication.online = jsonObject.get("data").asJsonObject
                        }
                    } catch (e: Exception) {
                        LogUtils.dTag( "AccelerateActivity", "get online config: $e")
                    }
                    // The retry budget is reset even when the body could not be parsed, because
                    // only transport failures count as retries.
                    retryOnlineConfigTime = 3
                }
            })
        }
    }

    @SuppressLint("SetTextI18n")
    override fun initView(savedInstanceState: Bundle?) {
        // proxyMode 0 means rule mode and any other value means global mode. updateProxyMode uses
        // the same mapping.
        val proxyMode = SPUtils.getInstance().getInt("proxyMode", 0)
        if (proxyMode == 0){
            findViewById<TextView>(R.id.tvProxyMode).text = StringUtils.getString(R.string.global_proxy_mode_title) + "  " + StringUtils.getString(
                R.string.rule_mode)
        }else{
            findViewById<TextView>(R.id.tvProxyMode).text = StringUtils.getString(R.string.global_proxy_mode_title) + "  " + StringUtils.getString(
                R.string.global_mode)
        }
        findViewById<TextView>(R.id.tvVersion).text = "v" + AppUtils.getAppVersionName()
    }

    override fun initListener() {

        findViewById<ImageView>(R.id.ivAvatar).run {
            setOnClickListener {

            }
            setOnLongClickListener {
                true
            }
        }
        findViewById<ImageView>(R.id.ivMenu).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.LEFT)
        }
        findViewById<NewSpeedView>(R.id.svStart).setOnClickListener( StartButtonClickListener(this) )

        // The side menu is filled lazily on each open, not in initView, so it reflects whatever
        // config is cached at that moment.
        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) {
                showSideMenu()
            }

            override fun onDrawerClosed(drawerView: View) {
                // The flag is put back to true so that showGuide, which clears it again, replays
                // the whole guide.
                if (isUseHelpClick){
                    isUseHelpClick = false
                    SPUtils.getInstance().put("isFirstLaunch", true, true)
                    showGuide()
                }
            }
        })
    }

    private fun showSideMenu() {
        // The container's visibility works as a "built" marker. Once it is VISIBLE the entries are
        // not added again. If "nav" is absent, the container stays hidden and a rebuild is tried
        // on the next open.
        if (findViewById<LinearLayout>(R.id.llFlexible).visibility != View.VISIBLE){
            initConfig()
            val jsonArray = MainApplication.config?.get("nav") as JsonArray?
            if (jsonArray != null){
                if (jsonArray.size() > 0){
                    findViewById<LinearLayout>(R.id.llFlexible).visibility = View.VISIBLE
                    for (index in 0 until jsonArray.size()){
                        val jsonObject = jsonArray[index].asJsonObject
                        val title = jsonObject["desc"]?.asString?:""
                        val link = jsonObject["link"]?.asString?:""
                        // Entries missing either "desc" or "link" are skipped. If every entry is
                        // skipped, the container is still shown, just empty.
                        if (title.isNotEmpty() && link.isNotEmpty()){
                            // Absolute http(s) links are passed as they are to SideMenuLinkClick.
                            // Any other value is first turned into a URL by Bridge.getLinkUrl with
                            // the files directory and handled by SideMenuLocalClick.
                            val customView = if (link.startsWith("http://")  || link.startsWith("https://")){
                                CustomView(mActivity, title, link, SideMenuLinkClick(this@AccelerateActivity))
                            }else{
                                CustomView(mActivity, title, Bridge.getLinkUrl(link, Utils.getApp().filesDir.absolutePath), SideMenuLocalClick(this@AccelerateActivity))
                            }
                            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                            findViewById<LinearLayout>(R.id.llFlexible).addView(customView, params)
                        }
                    }
                }else{
                    findViewById<LinearLayout>(R.id.llFlexible).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Closes the drawer without animation and only when it is open.
     */
    fun closeSidebar() {
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START, false)
        }
    }

    fun onPersonalCenterClick(view: View) {
        val intent = Intent(mActivity, BrowserActivity::class.java)
        intent.putExtra("url", Bridge.getUserInfoUrl(Utils.getApp().filesDir.absolutePath))
        // Request code 3. onActivityResult has an empty branch for it, so the returning result is
        // ignored. The refresh comes from onResume instead.
        startActivityForResult(intent, 3)
    }

    fun onShareClick(view: View) {
        val intent = Intent(mActivity, BrowserActivity::class.java)
        intent.putExtra("url", Bridge.getShareUrl(Utils.getApp().filesDir.absolutePath))
        startActivity(intent)
    }

    fun onBuyClick(view: View) {
        val intent = Intent(mActivity, BrowserActivity::class.java)
        intent.putExtra("url", Bridge.getBuyUrl(Utils.getApp().filesDir.absolutePath))
        startActivityForResult(intent, 3)
    }

    fun onLineClick(view: View) {
        val intent = Intent(mActivity, LinesActivity::class.java)
        intent.putExtra("defaultProxyGroup", defaultProxyGroup)
        // Request code 0. An OK result carries the chosen "curNodeName", which onActivityResult
        // shows and persists.
        startActivityForResult(intent, 0)
    }

    fun onSettingClick(view: View) {
        val intent = Intent(mActivity, SettingsNetworkActivity::class.java)
        intent.putExtra("isChanged", true)
        startActivity(intent)
    }

    fun onHelpClick(view: View) {
        // The guide is not shown here. Closing the drawer leads to onDrawerClosed, which sees this
        // flag and replays it.
        isUseHelpClick = true
        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.START, false)
    }

    /**
     * If the VPN is running, the start button's click handler runs first. After that every
     * preference is cleared with a synchronous commit, which also resets "isFirstLaunch",
     * "proxyMode", "curNodeName" and the cached config. Then every activity is finished and the
     * login screen opens.
     */
    fun onExitClick(view: View) {
        if (Broadcasts.vpnRunning){
            findViewById<NewSpeedView>(R.id.svStart).performClick()
        }
        SPUtils.getInstance().clear(true)
        ActivityUtils.finishAllActivities()
        ActivityUtils.startActivity(LoginActivity::class.java)
    }

    fun onProxyModeClick(view: View) {
        // Request code 4. An OK result makes onActivityResult apply the saved mode through
        // updateProxyMode.
        startActivityForResult(Intent(mActivity, ProxyModeActivity::class.java), 4)
        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.START, false)
    }

    fun onMessageClick(view: View) {
        val intent = Intent(mActivity, BrowserActivity::class.java)
        intent.putExtra("url", Bridge.getBuyUrl(Utils.getApp().filesDir.absolutePath))
        startActivity(intent)
    }

    @SuppressLint("SetTextI18n")
    fun updateUserInfo(isRefresh: Boolean){
        userInfo?.let {
            defaultProxyGroup = it.defaultProxy
            findViewById<TextView>(R.id.tvUsername).text = StringUtils.getString(R.string.username) + ": " + it.true_name
            // When class_expire splits on a space into exactly two parts (a date, then a time),
            // only the first part is shown. Any other form is shown whole.
            val classExpireList = it.class_expire.split(" ")
            if (classExpireList.size == 2){
                findViewById<TextView>(R.id.tvExpireTime).text = StringUtils.getString(R.string.expire_time) + ": " + classExpireList[0]
                findViewById<TextView>(R.id.tvExpireTimeLeft).text = StringUtils.getString(R.string.expire_time) + ": " + classExpireList[0]
            }else{
                findViewById<TextView>(R.id.tvExpireTime).text = StringUtils.getString(R.string.expire_time) + ": " + it.class_expire
                findViewById<TextView>(R.id.tvExpireTimeLeft).text = StringUtils.getString(R.string.expire_time) + ": " + it.class_expire
            }
            // The level label is looked up as "l" plus classX in config "levelDesc". For example,
            // classX 2 reads key "l2", and a missing key or config falls back to the number
            // itself.
            findViewById<TextView>(R.id.tvClass).text = StringUtils.getString(R.string.member_level) + ": " +
                    ((MainApplication.config?.get("levelDesc") as JsonObject?)?.get("l" + it.classX)?.asString ?: it.classX.toString())
            // Bytes are converted to MB. For example, total minus used of 524,288,000 gives 500.0
            // MB, and 3,221,225,472 gives 3072 MB, which is at least 1024 and so shows as 3.0 GB.
            // A null traffic object shows 0.0 MB.
            val trafficLeft =
                it.traffic?.let { traffic -> (traffic.total - traffic.used) / (1024 * 1024.0) } ?: 0.0
            if (trafficLeft < 1024){
                findViewById<TextView>(R.id.tvTraffic).text =
                    StringUtils.getString(R.string.acclerate_traffic) + ": " + formatDouble(trafficLeft) + "MB"
                findViewById<TextView>(R.id.tvTrafficLeft).text =
                    StringUtils.getString(R.string.acclerate_traffic) + ": " + formatDouble(trafficLeft) + "MB"
            }else{
                val trafficLeftGB = trafficLeft / 1024
                findViewById<TextView>(R.id.tvTraffic).text =
                    StringUtils.getString(R.string.acclerate_traffic) + ": " + formatDouble(trafficLeftGB) + "GB"
                findViewById<TextView>(R.id.tvTrafficLeft).text =
                    StringUtils.getString(R.string.acclerate_traffic) + ": " + formatDouble(trafficLeftGB) + "GB"
            }

            if (it.pc_sub.isNotEmpty()){
                launch {
                    runUpdateProfile(it.pc_sub, isRefresh)
                }
            }
        }

    }

    /**
     * Formats with one decimal place and at least one integer digit, using DecimalFormat's default
     * HALF_EVEN rounding. For example, 2.56 gives "2.6" and 0.04 gives "0.0".
     */
    fun formatDouble(double: Double) : String{
        val decimalFormat = DecimalFormat("##0.0")
        return decimalFormat.format(double)
    }

    /**
     * Runs on every return to this screen, for example after the browser pages. It re-requests the
     * user info and restores the line name saved by LinesActivity or updateNodeInfo.
     */
    override fun onResume() {
        super.onResume()
        OkHttpUtils.getDataAsynFromNet(Bridge.getUserInfoUrl(Utils.getApp().filesDir.absolutePath),
            GetUserInfoCallback(this, mActivity))
        curNodeName = (SPUtils.getInstance().getString("curNodeName", "")?:"")
        findViewById<TextView>(R.id.tvCurLine).text = curNodeName

    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Called on every focus change. showGuide's "isFirstLaunch" check keeps the guide from
        // showing more than once per reset of that flag.
        showGuide()

    }

    fun showGuide(){
        if (SPUtils.getInstance().getBoolean("isFirstLaunch", true)){
            // Cleared before the guide is built, so the focus changes the guide itself causes do
            // not start a second guide.
            SPUtils.getInstance().put("isFirstLaunch", false, true)
            val isLastClick = GuideClick.Flag()
            val isLeftDrawer = GuideClick.Flag()
            val highLight = HighLight(mActivity)
            // Five targets are highlighted in the order they are added: start button, line
            // chooser, menu, proxy mode and user help. The next-callback records when the menu
            // step and the help step are reached, and GuideClick reads these flags along with the
            // HighLight instance.
            highLight
                .autoRemove(false)
                .intercept(true)
                .enableNext()
                .setOnNextCallback{ _, targetView, _ ->
                    if (targetView.id == findViewById<ImageView>(R.id.ivMenu).id){
                        // These flags record guide progress for GuideClick, which reads both.
                        isLeftDrawer.element = true
                    }else if (targetView.id == findViewById<TextView>(R.id.tvUserHelp).id){
                        isLastClick.element = true
                    }
                }
                .addHighLight(findViewById<NewSpeedView>(R.id.svStart), R.layout.guide_speed1 ,GuideStep1(), CircleLightShape())
                .addHighLight(findViewById<LinearLayout>(R.id.llChooseLine), R.layout.guide_speed2 ,GuideStep2(),RectLightShape(0f, 0f, 0f, ConvertUtils.dp2px(16f).toFloat(), ConvertUtils.dp2px(16f).toFloat()))
                .addHighLight(findViewById<ImageView>(R.id.ivMenu), R.layout.guide_click_3 ,GuideStep3(), CircleLightShape())
                .addHighLight(findViewById<TextView>(R.id.tvProxyMode), R.layout.guide_click_4 ,GuideStep4(),RectLightShape())
                .addHighLight(findViewById<TextView>(R.id.tvUserHelp), R.layout.guide_click_5 ,GuideStep5(),RectLightShape())
                .setClickCallback(GuideClick(this, isLeftDrawer, highLight, isLastClick))
                .show()
        }
    }

    /**
     * Both core callbacks resync the button. A stop with a non-null reason also reports the
     * failure.
     */
    override suspend fun onClashStarted() {
        updateClashStatus()
    }

    override suspend fun onClashStopped(reason: String?) {
        updateClashStatus()
        if (reason != null) showSnackbarException(
            getString(R.string.clash_start_failure),
            reason
        )
    }

    /**
     * Acts only from STOPPED. It cancels every pending message on the view's handler, resets the
     * ring geometry and alpha, switches to CONNECTING and notifies the listener. It also creates
     * the 0–360 rotation animator on first use, with one-second cycles that repeat indefinitely,
     * and reuses it on later calls.
     */
    fun changeDuringSpeed(){
        val newSpeedView = findViewById<NewSpeedView>(R.id.svStart)
        if (newSpeedView.currentStatus == State.STOPPED) {
            newSpeedView.mHandler.removeCallbacksAndMessages(null)
            newSpeedView.mDiffusionRadius = newSpeedView.mRingRadius + newSpeedView.mDefaultRingWith
            newSpeedView.mRotateRingWidth = newSpeedView.mDefaultRingWith
            newSpeedView.mDiffusionAlpha = 255
            newSpeedView.mRotateAlpha = 255
            newSpeedView.currentStatus = State.CONNECTING
            newSpeedView.onStatusChangeListener?.onStatusChange(newSpeedView.currentStatus)
            if (newSpeedView.speedAnimator == null){
                newSpeedView.speedAnimator = ValueAnimator.ofFloat(0f, 360f)
                newSpeedView.speedAnimator?.addUpdateListener(NewSpeedStartListener(newSpeedView))
                newSpeedView.speedAnimator?.repeatCount = ValueAnimator.INFINITE
                newSpeedView.speedAnimator?.duration = 1000
            }
            newSpeedView.speedAnimator?.start()
        }
    }

    /**
     * While the VPN runs, ChangeSpeedSuccessRunnable is posted 500 ms later, and global mode
     * (proxyMode 1) is applied again to the core. Otherwise the button is reset to STOPPED with
     * its circles cleared and a redraw is requested.
     */
    fun updateClashStatus() {
        if (Broadcasts.vpnRunning) {

            ThreadUtils.runOnUiThreadDelayed(ChangeSpeedSuccessRunnable(this), 500)

            if (SPUtils.getInstance().getInt("proxyMode", 0) == 1) launch {
                withClash {
                    setGlobalProxyMode(this)

                }
            }

        } else {
            with(findViewById<NewSpeedView>(R.id.svStart)) {
                if (mIsRunning) {
                    mIsRunning = false
                }
                mCircleList.clear()
                currentStatus = State.STOPPED
                onStatusChangeListener?.onStatusChange(currentStatus)
                postInvalidate();
            }


        }
    }

    suspend fun startClashCore(){
        ServiceStatusProvider.setServiceRunning(true)
        Bridge.reset()
        ReloadModule(mActivity).reload()
        LogUtils.dTag( "AccelerateActivity", "启动Clash核心")

    }

    /**
     * Does nothing without an active profile. Otherwise it rebuilds the profile, reloads the core
     * and waits 1.5 s before reading the nodes back and collecting the server addresses. Any
     * exception along the way ends in the failure snackbar and skips the remaining steps.
     */
    suspend fun startUpdate(){
        withProfile {
            queryActive()?.also {
                showSnackbarException(StringUtils.getString(R.string.updateing_node) )
                try {

                    ProfileProcessor.createOrUpdate(mActivity, it)
                    ReloadModule(mActivity).reload()
                    delay(1500)
                    //获取节点信息
                    updateNodeInfo("用户等级变化 刷新线路")

                    getProxyServerAddress()

                    showSnackbarException(StringUtils.getString(R.string.update_node_success))

                }catch (e : Exception){
                    showSnackbarException(StringUtils.getString(R.string.update_node_failed) , "$e")
                }
            }

        }

    }

    /**
     * Reads the general state and the proxy groups from the core and builds adapter elements from
     * two Pipeline passes over the same configuration. Inside the group named defaultProxyGroup it
     * takes the active member as the current line.
     */
    suspend fun updateNodeInfo(type: String? = "") {
        LogUtils.dTag( "AccelerateActivity", "开始获取节点信息$type")
        val general = withClash {
            fetchGeneral()
        }
        LogUtils.dTag( "AccelerateActivity", "原始general = $general")

        val configuration = withClash {
            fetchProxies()
        }
        //构建proxy视图
        val mergePrefixPipeline = Pipeline(configuration, uiSettings).mergePrefix()
        val sortedPipeline = Pipeline(configuration, uiSettings).sort()
        val elements = sortedPipeline.toAdapterElement(mergePrefixPipeline.input, general)

        // An empty result triggers at most two recoveries. At 2 the count drops to 1 and this
        // method runs again after 1.5 s. At 1 it drops to 0 and startUpdate rebuilds the profile,
        // which calls this method again. At 0 the no-lines message is shown.
        if (elements.isNullOrEmpty()){
            LogUtils.dTag( "AccelerateActivity", "获取节点信息为空，开始重试")
            when(retryLoadLineTimes){
                1 -> {
                    LogUtils.dTag( "AccelerateActivity", "获取节点信息为空,开始第二次重试，更新节点")
                    retryLoadLineTimes--
                    startUpdate()
                }
                2 -> {
                    LogUtils.dTag( "AccelerateActivity", "获取节点信息为空，等待1.5s 开始第一次重试")
                    retryLoadLineTimes--
                    delay(1500)
                    updateNodeInfo("延迟1.5s 重试")
                }
                else -> {
                    showSnackbarException(StringUtils.getString(R.string.no_lines_msg))
                }
            }
            return
        }
        // Stays 0 when no element matches defaultProxyGroup, so the first group is used. If names
        // repeat, the last match wins.
        var index = 0
        elements.forEachIndexed{ i , it -> if (it.name == defaultProxyGroup) {
            index = i
        } }

        LogUtils.dTag( "AccelerateActivity", "获取节点信息成功,节点列表： ${elements[index].proxies.map { it.title }}")

        // Every active member is persisted and selected in turn, so with several active members
        // the last one ends up in the view and the preference.
        elements[index].proxies.forEach {
            if (it.active){
                findViewById<TextView>(R.id.tvCurLine).text = it.name
                curNodeName = (it.name)
                SPUtils.getInstance().put("curNodeName", it.name, true)
                //选择当前代理
                val mode = SPUtils.getInstance().getInt("proxyMode", -1)
                withClash {
                    setGroupSelected(this, mode, it.name, defaultProxyGroup)
                }
            }
        }
    }

    /**
     * Parses the active profile's file on the IO dispatcher and records name, server and port for
     * "ss" proxies in proxyServerAddress. It returns early, logging, when the file does not exist.
     */
    suspend fun getProxyServerAddress() {
        LogUtils.dTag("AccelerateActivity", "开始获取节点服务器地址")
        withProfile {
           queryActive()?.also {
               val mainConfig = resolveProfileFile(mActivity, it.id)
               if (!mainConfig.exists()){
                   LogUtils.dTag("AccelerateActivity", "未获取到配置文件，获取节点服务器地址失败")
                   return@withProfile
               }
               LogUtils.dTag("AccelerateActivity", "配置文件路径${mainConfig.absolutePath}")

               val isGetProxies = withContext(Dispatchers.IO){
                   //解析配置文件
                   val readText = mainConfig.readText()
                   val proxies = proxiesOf(readText)
                   if (proxies.isNullOrEmpty()){
                       return@withContext false
                   }
                   // Only entries with a non-empty name and server and a positive port are kept.
                   // Names are lower-cased with the default locale, so two names that differ only
                   // in case share a key and the later one wins.
                   proxies.forEach {proxy ->
                       val type = proxy.asJsonObject["type"]?.asString ?: ""
                       if (type == "ss"){
                           val jsObj = proxy.asJsonObject
                           val name = jsObj["name"]?.asString?.toLowerCase(Locale.getDefault()) ?: ""
                           val server = jsObj["server"]?.asString ?: ""
                           val port = jsObj["port"]?.asInt ?: 0
                           if (name.isNotEmpty() && server.isNotEmpty() && port > 0){
                               proxyServerAddress[name] = Pair(server, port)
                           }
                       }
                   }
                   true
               }
                if (isGetProxies){
                    LogUtils.dTag("AccelerateActivity", "获取到节点服务器地址列表=${proxyServerAddress.values}")
                }else{
                    LogUtils.dTag("AccelerateActivity", "未获取到节点服务器地址列表")
                }
            }
        }
    }

    /**
     * Restores MainApplication.config from the "config" preference only when it is still null. An
     * empty string or unparseable JSON leaves it null.
     */
    fun initConfig(){
        if (MainApplication.config == null){
            val configStr = SPUtils.getInstance().getString("config", "")
            if (!configStr.isNullOrEmpty()){
                try {
                    MainApplication.config = JsonParser.parseString(configStr).asJsonObject
                } catch (e: Exception) {
                    //缓存的配置无效时忽略
                }
            }
        }
    }

    companion object {
        /**
         * Shared by every instance for the life of the process. getProxyServerAddress only adds or
         * overwrites entries, and the LinkedHashMap keeps them in first-insertion order.
         */
        val proxyServerAddress: MutableMap<String, Pair<String, Int>> = LinkedHashMap()
    }

    var isFirstImportSubFile = false

    var isStartClashCore = false

    /**
     * Maps the saved proxyMode to RULE (0) or GLOBAL (anything else), updates the label and
     * applies the mode to the core.
     */
    suspend fun updateProxyMode(){
        val proxyMode = SPUtils.getInstance().getInt("proxyMode", 0)
        val mode: General.Mode
        val title = findViewById<TextView>(R.id.tvProxyMode)
        if (proxyMode == 0){
            mode= General.Mode.RULE
            title.text = StringUtils.getString(R.string.global_proxy_mode_title) + "  " + StringUtils.getString(
                R.string.rule_mode)
        }else{
            mode = General.Mode.GLOBAL
            title.text = StringUtils.getString(R.string.global_proxy_mode_title) + "  " + StringUtils.getString(
                R.string.global_mode)
        }
        withClash {
            applyProxyMode(mode)
        }
        LogUtils.dTag( "AccelerateActivity", "更新代理模式：mode = ${mode.string}")
    }

    /**
     * Sends the user to the home screen instead of finishing, so this activity and its state stay
     * alive.
     */
    override fun onBackPressed() {
        startActivity(Intent().also {
            it.action = Intent.ACTION_MAIN
            it.addCategory(Intent.CATEGORY_HOME)
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request 1: an OK result starts the service and shows the connecting animation right
        // away. Any other result only shows a toast.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                startClashService(true)

                changeDuringSpeed()

            } else {
                ToastUtils.showShort(R.string.vpn_service)
            }
        } else if (requestCode == 3) {
        } else if (requestCode == 0) {
            if (resultCode == RESULT_OK){
                val nodeName = data?.getStringExtra("curNodeName")?:""
                findViewById<TextView>(R.id.tvCurLine).text = nodeName
                curNodeName = nodeName
                SPUtils.getInstance().put("curNodeName", nodeName, true)
            }
        } else if (requestCode == 4) {
            if (resultCode == RESULT_OK){
                launch {
                    updateProxyMode()
                }
            }
        }else{
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Shows a non-cancellable dialog only when the installed version code is lower than the
     * server's. An empty description falls back to a default text, and confirming opens the
     * download URL in a viewer when the URL is non-empty.
     */
    fun showUpdateDialog(info: NoticeInfo) {
        if (mActivity.isFinishing) return
        val appVersionCode = AppUtils.getAppVersionCode()

        val serverVersionCode = info.version_code

        var versionDescription = info.description
        val url = info.download

        if (TextUtils.isEmpty(versionDescription)) {
            versionDescription = StringUtils.getString(R.string.update_description)
        }

        if (appVersionCode < serverVersionCode) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.update_hit))
            val messageText: Spanned = Html.fromHtml(versionDescription)
            builder.setMessage(messageText)
            builder.setCancelable(false)

            builder.setNegativeButton(R.string.cancel, UpdateCancelClick)
            builder.setPositiveButton(R.string.ok) { dialog, which ->
                if (!url.isNullOrEmpty()){
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
                dialog.dismiss()
            }
            builder.create().show()
        }
    }

    fun saveStartImg(info: NoticeInfo) {
        // bootstrap_show is stored as true only for the exact string "1". The three values are
        // written without the synchronous-commit flag.
        SPUtils.getInstance().put("startImgSwitch", info.bootstrap_show == "1", false)
        SPUtils.getInstance().put("startImgUrl", info.bootstrap_img)
        SPUtils.getInstance().put("startImgLinkUrl", info.bootstrap_url)
    }

    /**
     * The "don't remind" choice is keyed by today's formatted date, so it lasts only for that day.
     * While the key is absent or true, the notice dialog is shown. Otherwise the method goes
     * straight to the update check.
     */
    fun showNotice(title: String, content: String, url: String, info: NoticeInfo){
        if (!mActivity.isFinishing) {
            //按当天日期记录是否不再提醒
            val nowString = TimeUtils.getNowString(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()))
            if (SPUtils.getInstance().getBoolean(nowString, true)) {
                var noticeTitle = title
                if (TextUtils.isEmpty(noticeTitle)) {
                    noticeTitle = getString(R.string.notice)
                }
                val builder = AlertDialog.Builder(this)
                builder.setTitle(noticeTitle)
                builder.setMessage(Html.fromHtml(content))
                builder.setCancelable(false)
                builder.setNegativeButton(R.string.no_long_remind, NoticeNoRemindClick(nowString))
                builder.setPositiveButton(R.string.ok, NoticeConfirmClick(this, url, info))
                builder.create().show()
            } else {
                showUpdateDialog(info)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // When leaving the screen in global mode (1) with the VPN running, global mode is applied
        // again to the core, as updateClashStatus does.
        if (SPUtils.getInstance().getInt("proxyMode", 0) == 1) {
            if (Broadcasts.vpnRunning){
                launch{
                    withClash {
                        setGlobalProxyMode(this)
                    }
                }
            }
        }
    }
}
