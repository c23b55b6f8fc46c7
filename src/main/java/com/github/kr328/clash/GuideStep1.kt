/*
 * Places a highlight guide tip. The left margin is half of the app screen width minus 700, so a
 * width of 1080 gives 190. The top margin is 15 dp below the bottom of the highlighted rectangle.
 */
package com.github.kr328.clash

import android.graphics.RectF
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ScreenUtils
import zhy.com.highlight.HighLight
import zhy.com.highlight.position.OnBaseCallback

class GuideStep1 : OnBaseCallback() {
    override fun getPosition(rightMargin: Float, bottomMargin: Float, rectF: RectF, marginInfo: HighLight.MarginInfo) {
        marginInfo.leftMargin = (ScreenUtils.getAppScreenWidth() - 700) / 2.0f
        marginInfo.topMargin = rectF.top + rectF.height() + ConvertUtils.dp2px(15F)
    }
}
