/*
 * Suspend extension that passes the given mode straight to setProxyMode.
 */
package com.github.kr328.clash

import com.github.kr328.clash.core.model.General
import com.github.kr328.clash.remote.ClashClient

/**
 * 根据模式设置代理模式
 **/
internal suspend fun ClashClient.applyProxyMode(mode: General.Mode) {
    setProxyMode(mode)
}
