/*
 * Handles a successful user-info request by parsing the body into BaseResponse<UserInfo>. On code
 * 200, it stores the user on the activity and calls updateUserInfo. On the first load the flag
 * passed is false. Later it is true only when classX has changed. JSON parse errors are printed
 * and any other code is ignored.
 */
package com.github.kr328.clash

import com.blankj.utilcode.util.GsonUtils
import com.github.kr328.clash.model.BaseResponse
import com.github.kr328.clash.model.UserInfo
import com.github.kr328.clash.utils.OkHttpUtils
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import okhttp3.Response

class GetUserInfoCallback(
    private val activity: AccelerateActivity,
    baseActivity: BaseActivity
) :
    OkHttpUtils.MyNetCallImpl(
        baseActivity
    ) {
    override fun success(response: Response, result: String) {
        try {
            super.success(response, result)
            val baseResponse: BaseResponse<UserInfo> =
                GsonUtils.getGson().fromJson(result, object : TypeToken<BaseResponse<UserInfo>>() {}.type)
            if (baseResponse.code == 200) {
                val userInfo = baseResponse.data
                if (activity.userInfo == null) {
                    activity.userInfo = userInfo
                    activity.updateUserInfo(false)
                } else {
                    var needSelectRoute = false
                    // For example, a stored classX of 1 and a new one of 2 sets needSelectRoute,
                    // so the activity is asked to choose a route again.
                    if (userInfo.classX != activity.userInfo!!.classX) {
                        needSelectRoute = true
                    }
                    activity.userInfo = userInfo
                    activity.updateUserInfo(needSelectRoute)
                }
            }
        } catch (e: JsonParseException) {
            e.printStackTrace()
        }
    }
}
