/*
 * Draws a square, centre-anchored connect button whose look is chosen from currentStatus on each
 * onDraw, with every radius derived in onSizeChanged and one shared Paint and Handler behind all
 * drawing. In STOPPED it keeps redrawing every 15 ms and, once mDiffusionRadius exceeds mRadius,
 * moves to CONNECTING after 500 ms and tells the listener. CONNECTING draws a sweep-gradient ring
 * turned by angle, whose radius, width and alpha FinishUpdateListener can shrink. CONNECTED draws
 * circles that mCreateCircle adds and that grow and fade until mDuration passes.
 */
package com.github.kr328.clash.weight

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.SweepGradient
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.animation.LinearInterpolator

import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.ConvertUtils
import com.github.kr328.clash.model.State
import com.rocket.ef792a2e0dbdf51.R

class NewSpeedView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) :
    View(context, attrs, 0) {
    private val TAG = "NewSpeedView"
    val curState: State
        get() = currentStatus
    var currentStatus = State.STOPPED
    /**
     * Built without a Looper argument, so it posts to the looper of the thread that constructs the
     * view; the redraw loops and mCreateCircle all run there.
     */
    val mHandler = Handler()
    var onStatusChangeListener: OnStatusChangeListener? = null
        private set

    fun setOnStatusChangeListener(onStatusChangeListener: OnStatusChangeListener) {
        this.onStatusChangeListener = onStatusChangeListener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Moves the origin to the view centre, so every circle below is drawn at (0, 0) and only
        // the radii differ.
        canvas.translate((mViewWidth / 2).toFloat(), (mViewHeight / 2).toFloat())
        if (currentStatus === State.STOPPED) {
            mRotateRingWidth = mDefaultRingWith
            //绘制中间圆
            mPaint!!.color = ColorUtils.getColor(R.color.before_speed_circle)
            mPaint!!.style = Paint.Style.FILL
            canvas.drawCircle(0f, 0f, mInnerRadius, mPaint!!)
            val image = BitmapFactory.decodeResource(resources, R.drawable.ic_start_acceler)
            // The icon box is centred and spans a fifth of the inner radius each way; an inner
            // radius of 40 px gives Rect(-8, -8, 8, 8).
            val rect = Rect(
                (-mInnerRadius / 5).toInt(), (-mInnerRadius / 5).toInt(),
                (mInnerRadius / 5).toInt(), (mInnerRadius / 5).toInt()
            )
            // Setting the colour above also set alpha from that colour, so this makes the icon
            // opaque regardless.
            mPaint!!.alpha = 255
            canvas.drawBitmap(image, null, rect, mPaint!!)

            //绘制环
            mPaint!!.color = ColorUtils.getColor(R.color.before_speed_circle)
            mPaint!!.style = Paint.Style.STROKE
            mPaint!!.strokeWidth = mRotateRingWidth
            canvas.drawCircle(0f, 0f, mRingRadius, mPaint!!)

            //绘制渐变圆
            mPaint!!.alpha = mDiffusionAlpha
            mPaint!!.strokeWidth = ConvertUtils.dp2px(0.8f).toFloat()
            canvas.drawCircle(0f, 0f, mDiffusionRadius, mPaint!!)
            // Clears the shader so the shared paint starts plain for the next state or frame.
            mPaint!!.setShader(null)
            // With only onSizeChanged setting it, mDiffusionRadius is mRingRadius plus 4dp, inside
            // mRadius, so this keeps a 15 ms redraw loop; the switch to CONNECTING needs the
            // public mDiffusionRadius pushed past mRadius from outside.
            if (mDiffusionRadius <= mRadius) {
                mHandler.postDelayed({ invalidate()},15)
            } else {
                mHandler.postDelayed({
                    currentStatus = State.CONNECTING
                    onStatusChangeListener?.onStatusChange(currentStatus)
                    invalidate()

                },500)
            }
        }


        if (currentStatus === State.CONNECTING) {
            //绘制中间实心圆
            mPaint!!.color = ColorUtils.getColor(R.color.before_speed_circle)
            mPaint!!.style = Paint.Style.FILL
            canvas.drawCircle(0f, 0f, mInnerRadius, mPaint!!)

            //绘制连接中文字
            mPaint!!.color = ColorUtils.getColor(R.color.themeColor)
            mPaint!!.textSize = ConvertUtils.dp2px(10f).toFloat()
            val connectingText=resources.getString(R.string.connecting)
            val rect1 = Rect()
            mPaint!!.getTextBounds(connectingText, 0, connectingText.length, rect1)
            // Centres the text on the origin: half the measured width to the left, half the height
            // as baseline; bounds of 41 x 12 give x = -20 (integer division) and y = 6.
            val startX = (-rect1.width() / 2).toFloat()
            val startY = (rect1.height() / 2).toFloat()
            canvas.drawText(connectingText, startX, startY, mPaint!!)

            //绘制旋转渐变环
            canvas.save()
            // angle is only read here, so rotating the sweep gradient spins its colour seam; the
            // save/restore around it keeps later drawing unrotated.
            canvas.rotate(angle)
            mPaint!!.alpha = mRotateAlpha
            mPaint!!.style = Paint.Style.STROKE
            mPaint!!.strokeWidth = mRotateRingWidth
            Log.d(TAG, "drawAccing: strokeWidth = $mRotateRingWidth")
            // With null positions the three colours are spread evenly around the circle.
            mPaint!!.shader = SweepGradient(
                0f, 0f, intArrayOf(
                    ColorUtils.getColor(R.color.startColor), ColorUtils.getColor(
                        R.color.midColor
                    ), ColorUtils.getColor(R.color.endColor)
                ), null
            )
            canvas.drawCircle(0f, 0f, mRotateRingRadius, mPaint!!)
            mPaint!!.shader = null
            canvas.restore()
        }
        if (currentStatus === State.CONNECTED) {
            //绘制中间实心圆
            mPaint!!.color = ColorUtils.getColor(R.color.white)
            mPaint!!.style = Paint.Style.FILL
            canvas.drawCircle(0f, 0f, mInnerRadius, mPaint!!)

            //绘制停止连接文字
            mPaint!!.color = ColorUtils.getColor(R.color.themeColor)
            mPaint!!.textSize = ConvertUtils.dp2px(10f).toFloat()
            val stopText=resources.getString(R.string.stop_connect)
            val rect1 = Rect()
            mPaint!!.getTextBounds(stopText, 0, stopText.length, rect1)
            val startX = (-rect1.width() / 2).toFloat()
            val startY = (rect1.height() / 2).toFloat()
            canvas.drawText(stopText, startX, startY, mPaint!!)
            mPaint!!.style = Paint.Style.STROKE
            mPaint!!.strokeWidth = ConvertUtils.dp2px(1f).toFloat()
            mPaint!!.setShader(
                SweepGradient(
                    0f,
                    0f,
                    intArrayOf(
                        ColorUtils.getColor(R.color.startColor),
                        ColorUtils.getColor(R.color.midColor),
                        ColorUtils.getColor(R.color.endColor)
                    ),
                    null
                )
            )
            //绘制圆圈
            val it: MutableIterator<Circle> = mCircleList.iterator()
            // Circles older than mDuration (6000 ms) are removed through the iterator, so the list
            // can shrink while it is walked.
            while (it.hasNext()) {
                val circle = it.next()
                val radius = circle.currentRadius
                if (System.currentTimeMillis() - circle.mCreateTime < mDuration) {
                    // This percent equals the circle's age fraction because currentRadius uses the
                    // same span, so alpha fades linearly: at 3000 ms of 6000, alpha is (255 -
                    // 127.5).toInt() = 127.
                    val percent =
                        (circle.currentRadius - mInnerRadius) / (mRadius - mInnerRadius - 15)
                    mPaint!!.alpha = (255f - mInterpolator.getInterpolation(percent) * 255f).toInt()
                    canvas.drawCircle(0f, 0f, radius, mPaint!!)
                } else {
                    it.remove()
                }
            }
            mPaint!!.shader = null
            // Keeps a 10 ms redraw loop while any circle lives; once the list empties the loop
            // stops until mCreateCircle adds another.
            if (mCircleList.size > 0) {
                postInvalidateDelayed(10)
            }
        }

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val mWidthMode = MeasureSpec.getMode(widthMeasureSpec)
        val mHeightMode = MeasureSpec.getMode(heightMeasureSpec)
        val mWidthVal = MeasureSpec.getSize(widthMeasureSpec)
        val mHeightVal = MeasureSpec.getSize(heightMeasureSpec)
        // AT_MOST falls back to 165dp, other modes take the given size, and the smaller side makes
        // the view square, so EXACTLY 300 x 200 px measures 200 x 200.
        val width = if (mWidthMode == MeasureSpec.AT_MOST) ConvertUtils.dp2px(165f) else mWidthVal
        val height = if (mHeightMode == MeasureSpec.AT_MOST) ConvertUtils.dp2px(165f) else mHeightVal
        val realWidth = Math.min(width, height)
        setMeasuredDimension(realWidth, realWidth)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        mViewWidth = w
        mViewHeight = h
        // Radii nest inward from half the side; for a 200 px view at 2 px per dp: mRadius 100,
        // mInnerRadius 40, mRingRadius 70, mDiffusionRadius 78, mRotateRingRadius 70.
        mRadius = (Math.min(w, h) / 2).toFloat()
        mInnerRadius = mRadius - ConvertUtils.dp2px(30f)
        mRingRadius = mInnerRadius + ConvertUtils.dp2px(15f).toFloat()
        mDiffusionRadius = mRingRadius + ConvertUtils.dp2px(4f).toFloat()
        mRotateRingRadius = mRingRadius
    }

    private var mPaint: Paint? = null

    private var mViewHeight = 0
    private var mViewWidth = 0

    var mInnerRadius = 0f
    var mRingRadius = 0f
    var mDiffusionRadius = 0f
    var mRotateRingRadius = 0f
    var mRadius = 0f

    /**
     * Ring stroke width in STOPPED and the starting width of the rotating ring; STOPPED resets
     * mRotateRingWidth to it each frame.
     */
    val mDefaultRingWith = ConvertUtils.dp2px(3.2f) * 1.0f

    var mDiffusionAlpha = 255

    var mRotateAlpha = 255
    var mRotateRingWidth = mDefaultRingWith

    var angle = 0f

    private val mInterpolator = LinearInterpolator()

    /**
     * mDuration is both a circle's growth time and its lifetime; mSpeed is the least gap between
     * new circles in mCreateCircle.
     */
    private val mDuration: Long = 6000
    private val mSpeed: Long = 1000
    val mCircleList = ArrayList<Circle>()

    /**
     * 状态改变监听
     */
    interface OnStatusChangeListener {
        fun onStatusChange(state: State)
    }

    // 连接后按 mSpeed 间隔不断产生扩散圆
    val mCreateCircle = object : Runnable {
        override fun run() {
            // Stops when not CONNECTED or once mIsRunning is cleared. Otherwise polls every 10 ms and
            // adds a circle at most once per mSpeed (1000 ms), so about six are alive at once.
            if (currentStatus !== State.CONNECTED || !mIsRunning) {
                return
            }
            if (System.currentTimeMillis() - mLastCreateTime < mSpeed) {
                mHandler.postDelayed(this, 10)
                return
            }
            mCircleList.add(Circle())
            mLastCreateTime = System.currentTimeMillis()
            // Removing callbacks before reposting leaves a single pending copy of this runnable
            // even if it was started more than once.
            mHandler.postDelayed({ invalidate()},10)
            mHandler.removeCallbacks(this)
            mHandler.postDelayed(this, 10)
        }

    }

    var speedAnimator: ValueAnimator? = null

    private var mLastCreateTime: Long = 0

    /**
     * mCreateCircle keeps running only while this is true and the state is CONNECTED; clearing it
     * ends the loop at its next check.
     */
    var mIsRunning = false

    inner class Circle {
        var mCreateTime: Long = System.currentTimeMillis()
        val currentRadius: Float
            get() {
                // Grows linearly from mInnerRadius over mDuration, covering mRadius - mInnerRadius
                // - 15 px; with inner 40 and mRadius 100 the span is 45, so at 3000 ms the radius
                // is 62.5, and onDraw drops circles before percent passes 1.
                val percent =
                    (System.currentTimeMillis() - mCreateTime) * 1.0f / mDuration
                return mInnerRadius + (mRadius - mInnerRadius - 15) * mInterpolator.getInterpolation(
                    percent
                )
            }

    }

    init {
        mPaint = Paint()
        mPaint!!.isAntiAlias = true
    }

    /**
     * Drives the end of the rotating ring: the animator's Float value becomes its radius while
     * width and alpha fall linearly to zero with the fraction; at fraction 0.25 the width is 0.75
     * of mDefaultRingWith and alpha is 191.
     */
    class FinishUpdateListener(private val speedView: NewSpeedView) :
        ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            speedView.mRotateRingRadius = animation.animatedValue as Float
            speedView.mRotateRingWidth = (1F - animation.animatedFraction) * speedView.mDefaultRingWith
            speedView.mRotateAlpha = ((1F - animation.animatedFraction) * 255).toInt()
            // postInvalidate rather than invalidate, so the redraw request is also valid off the
            // UI thread.
            speedView.postInvalidate()
        }

    }
}
