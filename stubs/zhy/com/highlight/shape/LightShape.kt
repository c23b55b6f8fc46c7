// Stand-in for the HighLight guide library's light shapes: how a step's target is cut out of the
// mask. paint clears what it draws.
package zhy.com.highlight.shape

import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

abstract class LightShape {
    abstract fun draw(canvas: Canvas, rect: RectF, paint: Paint)
}

/** A circle around the target's rect. */
class CircleLightShape : LightShape() {
    override fun draw(canvas: Canvas, rect: RectF, paint: Paint) {
        canvas.drawCircle(rect.centerX(), rect.centerY(), maxOf(rect.width(), rect.height()) / 2, paint)
    }
}

/** The target's rect grown by dx/dy, edges blurred by blurRadius, corners rounded by rx/ry. */
class RectLightShape(
    private val dx: Float = 0f,
    private val dy: Float = 0f,
    private val blurRadius: Float = 0f,
    private val rx: Float = 0f,
    private val ry: Float = 0f
) : LightShape() {
    override fun draw(canvas: Canvas, rect: RectF, paint: Paint) {
        val p = Paint(paint)
        if (blurRadius > 0) p.maskFilter = BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL)
        canvas.drawRoundRect(RectF(rect.left - dx, rect.top - dy, rect.right + dx, rect.bottom + dy), rx, ry, p)
    }
}
