/*
 * Places a guide tip 10dp from the left and 15dp below the highlighted view's bottom edge; the
 * rightMargin and bottomMargin inputs are ignored.
 */
package com.github.kr328.clash

import android.graphics.RectF
import com.blankj.utilcode.util.ConvertUtils
import zhy.com.highlight.HighLight
import zhy.com.highlight.position.OnBaseCallback

class GuideStep3 : OnBaseCallback() {
    override fun getPosition(
        rightMargin: Float,
        bottomMargin: Float,
        rectF: RectF,
        marginInfo: HighLight.MarginInfo
    ) {
        // At density 3, dp2px(10) gives 30 pixels.
        marginInfo.leftMargin = ConvertUtils.dp2px(10F).toFloat()
        // top plus height equals the view's bottom edge.
        marginInfo.topMargin = rectF.top + rectF.height() + ConvertUtils.dp2px(15F)
    }
}
