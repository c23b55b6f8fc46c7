/*
 * Marks the given profile active in the store unless it already is; a failing switch is only
 * logged and swallowed, so the caller goes on either way.
 */
package com.github.kr328.clash

import android.util.Log
import com.blankj.utilcode.util.LogUtils
import com.github.kr328.clash.remote.ProfileClient
import com.github.kr328.clash.service.model.Profile

internal suspend fun ProfileClient.activateIfNeeded(profile: Profile) {
    if (profile.active) {
        LogUtils.log(Log.DEBUG, "AccelerateActivity", "本地配置url和web下发一致，本地配置文件已激活")
    } else {
        LogUtils.log(Log.DEBUG, "AccelerateActivity", "本地配置url和web下发一致，本地配置文件未激活，重新激活")
        try {
            // This also clears the active flag of every other profile.
            this.setActive(profile.id)
        } catch (e: Exception) {
            LogUtils.log(Log.DEBUG, "AccelerateActivity", "本地配置url和web下发一致，本地配置文件未激活，重新激活没激活失败")
        }
    }
}
