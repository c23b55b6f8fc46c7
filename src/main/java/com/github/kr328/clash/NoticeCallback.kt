package com.github.kr328.clash

import com.blankj.utilcode.util.GsonUtils
import com.github.kr328.clash.model.BaseResponse
import com.github.kr328.clash.model.NoticeInfo
import com.github.kr328.clash.utils.OkHttpUtils
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import okhttp3.Response

/**
 * Reads the notice answer: saves the start-image values, then shows the notice when it has a title
 * or content, or goes straight to the update check.
 */
class NoticeCallback(private val activity: AccelerateActivity) : OkHttpUtils.MyNetCallImpl(activity) {
    override fun success(response: Response, result: String) {
        try {
            super.success(response, result)
            val baseResponse: BaseResponse<NoticeInfo> =
                GsonUtils.getGson().fromJson(result, object : TypeToken<BaseResponse<NoticeInfo>>() {}.type)
            if (baseResponse.code == 200) {
                val info = baseResponse.data
                activity.saveStartImg(info)
                if (info.title.isNotEmpty() || info.content.isNotEmpty()) {
                    activity.showNotice(info.title, info.content, info.url, info)
                } else {
                    activity.showUpdateDialog(info)
                }
            }
        } catch (e: JsonParseException) {
            e.printStackTrace()
        }
    }
}
