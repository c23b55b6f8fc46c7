/*
 * Shows a two-row list of proxy modes, rule at index 0 and global at index 1, and stores the
 * chosen index under the "proxyMode" preference. initView builds the adapter and its click
 * handlers. initData then reads the stored index and fills the list, so initView must run first or
 * the lateinit adapter access throws. Picking a different row saves it, returns RESULT_OK and
 * closes the screen, while the help icon shows that mode's help text.
 */
package com.github.kr328.clash

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.StringUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.rocket.ef792a2e0dbdf51.R

class ProxyModeActivity : BaseActivity() {
    /**
     * active drives the row's radio button, and at most one entry is true, the one matching the
     * stored index.
     */
    class ProxyMode(val name: String, val help: String, var active: Boolean)

    /**
     * Loaded from preferences and compared with the clicked position so that tapping the current
     * mode is ignored.
     */
    private var proxyModeIndex = 0
    private lateinit var proxyMode: List<ProxyMode>
    private lateinit var proxyModeAdapter: ProxyModeAdapter

    class ProxyModeAdapter : BaseQuickAdapter<Any, BaseViewHolder>(R.layout.layout_proxy_mode_item) {

        override fun convert(helper: BaseViewHolder, item: Any?) {
            // A null item leaves the row unbound.
            val data = item as ProxyMode? ?: return
            helper.setText(R.id.tvName, data.name)
            helper.getView<RadioButton>(R.id.radio).isChecked = data.active
            // Registers the help icon so its taps go to onItemChildClickListener instead of the
            // row click.
            helper.addOnClickListener(R.id.ivHelp)
        }
    }

    override fun initData(bundle: Bundle?) {
        proxyModeIndex = SPUtils.getInstance().getInt("proxyMode", 0)
        proxyMode = listOf(
            ProxyMode(
                StringUtils.getString(R.string.rule_mode),
                StringUtils.getString(R.string.rule_mode_help),
                proxyModeIndex == 0
            ),
            ProxyMode(
                StringUtils.getString(R.string.global_mode),
                StringUtils.getString(R.string.global_mode_help),
                proxyModeIndex == 1
            )
        )
        proxyModeAdapter.setNewData(proxyMode)
    }

    override fun initView(bundle: Bundle?) {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        proxyModeAdapter = ProxyModeAdapter().apply {
            onItemClickListener = BaseQuickAdapter.OnItemClickListener { adapter, _, position ->
                if (position != proxyModeIndex) {
                    for ((index, item) in (adapter as ProxyModeAdapter).data.withIndex()) {
                        (item as ProxyMode).active = index == position
                    }
                    // With commit set to true, the value is written synchronously before RESULT_OK
                    // is set and the screen finishes.
                    SPUtils.getInstance().put("proxyMode", position, true)
                    proxyModeAdapter.notifyDataSetChanged()
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
            onItemChildClickListener = object : BaseQuickAdapter.OnItemChildClickListener {
                override fun onItemChildClick(
                    adapter: BaseQuickAdapter<Any, BaseViewHolder>?,
                    view: View,
                    position: Int
                ) {
                    if (view.id == R.id.ivHelp) {
                        val proxy = getItem(position) as ProxyMode?
                        if (proxy != null) {
                            showSnackbarException("${proxy.name} : ${proxy.help}", proxy.help)
                        }
                    }
                }

            }
        }
        val rvProxyMode = findViewById<RecyclerView>(R.id.rvProxyMode)
        rvProxyMode.layoutManager = LinearLayoutManager(mActivity)
        rvProxyMode.adapter = proxyModeAdapter
    }

    override fun getLayoutId(): Int = R.layout.activity_proxy_mode
}
