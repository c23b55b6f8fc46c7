/*
 * Points the local profile at the subscription URL pcSub, then starts the core once and refreshes
 * routes when needed. An invalid URL shows a snackbar and returns early. With no stored profiles,
 * a new one built from pcSub is saved. Otherwise the first profile's URI is replaced if it
 * differs, or that profile is activated if it matches. isStartClashCore limits core startup and
 * node queries to the first call, while isLevelChanged, isFirstEnter or an active profile file
 * older than 18 hours triggers startUpdate.
 */
package com.github.kr328.clash

import android.net.Uri
import android.os.RemoteException
import android.util.Log
import android.webkit.URLUtil

import com.blankj.utilcode.util.LogUtils
import com.rocket.app.R

import kotlinx.coroutines.delay

private const val LOG_TAG = "AccelerateActivity"

/**
 * 更新配置文件
 ***/
internal suspend fun AccelerateActivity.runUpdateProfile(
    pcSub: String,
    isLevelChanged: Boolean
) {
    //判断url是否合法
    if (!URLUtil.isValidUrl(pcSub)) {
        val message = getString(R.string.invalid_url)
        showSnackbarException(message, null)
        return
    }


    LogUtils.log(Log.DEBUG, LOG_TAG, "----------更新配置start----------")
    // A null or empty result both take the new-profile branch below.
    val profiles = withProfile { queryAllProfiles() }
    LogUtils.log(Log.DEBUG, LOG_TAG, "查询到所有的配置文件：profiles == " + profiles.contentToString())
    if (profiles.isNullOrEmpty()) {
        //本地配置为空
        isFirstImportSubFile = true
        LogUtils.log(Log.DEBUG, LOG_TAG, "查询到的配置文件为空，需要新建一个配置")
        val id = withProfile { newProfileId() }
        LogUtils.log(Log.DEBUG, LOG_TAG, "查询到未使用的profileId = $id")
        val snapshot = withProfile { findProfile(id) }
        LogUtils.log(Log.DEBUG, LOG_TAG, "根据id查询到profile = $snapshot")
        // If findProfile returns null for the new id, newProfile stays null and nothing is saved.
        val newProfile = snapshot?.copy(
            name = "ExampleVendor", uri = Uri.parse(pcSub), interval = 0L
        )
        LogUtils.log(Log.DEBUG, LOG_TAG, "导入服务器配置的url newprofile = $newProfile")
        if (newProfile != null) {
            try {
                withProfile { saveProfile(newProfile) }
            } catch (e: Exception) {
                // Only a RemoteException whose message is "Empty Profile", with userInfo present
                // and reporting no residual traffic, shows the no-traffic message; every other
                // failure shows the restart message.
                if (e is RemoteException && e.message.equals("Empty Profile") && userInfo != null && !userInfo!!.isResidualTraffic()) {
                    //无流量
                    val message = getString(R.string.dialog_no_node_selected)
                    showSnackbarException(message, e.message)
                } else {
                    val message = getString(R.string.restart_app)
                    showSnackbarException(message, e.message)
                }
            }

        }
    } else {
        isFirstImportSubFile = false
        LogUtils.log(Log.DEBUG, LOG_TAG, "查询到的配置文件不为空，第一个配置为：${profiles[0]}")
        // Only the first profile is compared and updated; any later profiles are left unchanged.
        if (profiles[0].uri.toString() != pcSub) {
            LogUtils.log(Log.DEBUG, LOG_TAG, "本地配置url和web下发不一致，需要更新")
            val profile = profiles[0].copy(uri = Uri.parse(pcSub))
            //更新配置
            try {
                withProfile { replaceProfile(profile) }
            } catch (e: Exception) {
                // A failed replace is only logged, and the core startup below still runs.
                LogUtils.log(Log.DEBUG, LOG_TAG, "本地配置url和web下发不一致，更新失败")
            }
        } else {
            LogUtils.log(Log.DEBUG, LOG_TAG, "本地配置url和web下发一致，查询本地配置文件是否已激活")
            withProfile { activateIfNeeded(profiles[0]) }
        }
    }
    LogUtils.log(Log.DEBUG, LOG_TAG, "----------更新配置end----------")

    if (!isStartClashCore) {
        LogUtils.log(Log.DEBUG, LOG_TAG, "----------clash核心启动 start----------")
        // Set before starting, so later calls skip this whole block.
        isStartClashCore = true
        startClashCore()
        withClash { AccelerateActivity.setSmartProxyMode(this) }


        if (isFirstImportSubFile) {
            LogUtils.log(Log.DEBUG, LOG_TAG, "第一次导入配置文件，延迟2s后查询节点")
            // Only a newly created profile waits 2000 ms before nodes are queried.
            delay(2000)
        }
        //查询节点
        updateNodeInfo()

        //获取代理服务器地址
        getProxyServerAddress()
        LogUtils.log(Log.DEBUG, LOG_TAG, "----------clash核心启动 end----------")

    }


    if (isLevelChanged || isFirstEnter) {
        if (isFirstEnter) {
            // Cleared so that only the first entry forces a refresh.
            isFirstEnter = false
        }
        LogUtils.log(
            Log.DEBUG,
            LOG_TAG,
            "----------" + (if (isLevelChanged) "用户等级变化" else "首次进入加速页面") + "，强制刷新线路 start----------"
        )
        startUpdate()
    } else {

        withProfile {
            // With no active profile, the age check is skipped.
            val profile = queryActive() ?: return@withProfile
            val profileFile = resolveProfileFile(mActivity, profile.id)
            if (profileFile.exists()) {
                //获取文件修改的本地毫秒数
                val fileModifyTime = profileFile.lastModified()
                // File age in seconds minus 64800 (18 hours): a file written 20 hours ago gives
                // 72000 - 64800 = 7200 > 0, so a refresh runs.
                val differTime = (System.currentTimeMillis() - fileModifyTime) / 1000 - 64800


                if (differTime > 0) {
                    //合成时间超过18小时，强制更新一次线路
                    LogUtils.log(Log.DEBUG, LOG_TAG, "----------18小时强制刷新线路 start----------")
                    startUpdate()
                }
            }

        }

    }
}
