// Stand-in for the HighLight guide library: a step-by-step guide over an activity. show() adds a
// mask to the decor view; each step cuts its target out of the mask with its LightShape and shows
// its tip layout where its OnBaseCallback puts it. With enableNext() the steps come one at a time
// (next()); a click on the mask goes to the click callback.
package zhy.com.highlight

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import zhy.com.highlight.position.OnBaseCallback
import zhy.com.highlight.shape.LightShape

class HighLight(private val activity: Activity) {

    class MarginInfo {
        var leftMargin = 0f
        var topMargin = 0f
        var rightMargin = 0f
        var bottomMargin = 0f
    }

    fun interface OnClickCallback {
        fun onClick()
    }

    fun interface OnNextCallback {
        fun onNext(hightLightView: HightLightView, targetView: View, tipView: View)
    }

    private class Step(val view: View, val layoutId: Int, val position: OnBaseCallback, val shape: LightShape)

    private val steps = mutableListOf<Step>()
    private var index = -1
    private var autoRemove = true
    private var intercept = true
    private var next = false
    private var clickCallback: OnClickCallback? = null
    private var nextCallback: OnNextCallback? = null
    private var mask: HightLightView? = null

    /** Whether a click on the mask also removes the guide. */
    fun autoRemove(autoRemove: Boolean) = apply { this.autoRemove = autoRemove }

    /** Whether the mask takes the touches (and so the clicks) instead of the screen below. */
    fun intercept(intercept: Boolean) = apply { this.intercept = intercept }

    fun enableNext() = apply { next = true }

    fun setOnNextCallback(callback: OnNextCallback) = apply { nextCallback = callback }

    fun setClickCallback(callback: OnClickCallback) = apply { clickCallback = callback }

    fun addHighLight(view: View, layoutId: Int, position: OnBaseCallback, shape: LightShape) =
        apply { steps += Step(view, layoutId, position, shape) }

    fun show(): HighLight {
        if (mask != null) return this
        val view = HightLightView(activity)
        view.setOnClickListener {
            clickCallback?.onClick()
            if (autoRemove) remove()
        }
        view.isClickable = intercept
        (activity.window.decorView as ViewGroup).addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mask = view
        if (next) next() else steps.forEach { showStep(view, it) }
        return this
    }

    /** Shows the next step; after the last one the guide is done and removed. */
    fun next(): HighLight {
        val view = mask ?: return this
        if (++index >= steps.size) return remove()
        view.removeAllViews()
        view.lights.clear()
        val step = steps[index]
        val tip = showStep(view, step)
        nextCallback?.onNext(view, step.view, tip)
        return this
    }

    fun remove(): HighLight {
        mask?.let { (it.parent as? ViewGroup)?.removeView(it) }
        mask = null
        index = -1
        return this
    }

    private fun showStep(view: HightLightView, step: Step): View {
        val location = IntArray(2)
        step.view.getLocationInWindow(location)
        val rect = RectF(location[0].toFloat(), location[1].toFloat(),
            (location[0] + step.view.width).toFloat(), (location[1] + step.view.height).toFloat())
        val root = activity.window.decorView
        val margin = MarginInfo()
        step.position.getPosition(root.width - rect.right, root.height - rect.bottom, rect, margin)
        val tip = LayoutInflater.from(activity).inflate(step.layoutId, view, false)
        (tip.layoutParams as FrameLayout.LayoutParams).setMargins(margin.leftMargin.toInt(),
            margin.topMargin.toInt(), margin.rightMargin.toInt(), margin.bottomMargin.toInt())
        view.addView(tip)
        view.lights += rect to step.shape
        view.invalidate()
        return tip
    }
}

/** The mask: dims the screen except the lit targets, and holds the tips. */
class HightLightView(context: Context) : FrameLayout(context) {
    val lights = mutableListOf<Pair<RectF, LightShape>>()
    private val clear = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }

    init {
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        val layer = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        canvas.drawColor(0xCC000000.toInt())
        for ((rect, shape) in lights) shape.draw(canvas, rect, clear)
        canvas.restoreToCount(layer)
    }
}
