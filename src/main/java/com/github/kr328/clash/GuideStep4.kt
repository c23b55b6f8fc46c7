/*
 * Places a guide tip at a fixed pixel offset from the left and 15dp below the highlighted view.
 */
package com.github.kr328.clash

import android.graphics.RectF
import com.blankj.utilcode.util.ConvertUtils
import zhy.com.highlight.HighLight
import zhy.com.highlight.position.OnBaseCallback

class GuideStep4 : OnBaseCallback() {
    override fun getPosition(
        rightMargin: Float,
        bottomMargin: Float,
        rectF: RectF,
        marginInfo: HighLight.MarginInfo
    ) {
        // At density 2: (600 - 741) / 2 = -70, because integer division truncates toward zero
        // before the float conversion.
        marginInfo.leftMargin = ((ConvertUtils.dp2px(100F * 3) - 247*3) / 2).toFloat()
        marginInfo.topMargin = rectF.top + rectF.height() + ConvertUtils.dp2px(15F)
    }
}
