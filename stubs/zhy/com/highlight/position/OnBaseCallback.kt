// Stand-in for the HighLight guide library's OnBaseCallback: places a step's tip layout. HighLight
// hands it the target's rect (in window coordinates) and its distances to the right and bottom
// edges; the callback writes the tip's margins into marginInfo.
package zhy.com.highlight.position

import android.graphics.RectF
import zhy.com.highlight.HighLight

abstract class OnBaseCallback {
    abstract fun getPosition(rightMargin: Float, bottomMargin: Float, rectF: RectF, marginInfo: HighLight.MarginInfo)
}
