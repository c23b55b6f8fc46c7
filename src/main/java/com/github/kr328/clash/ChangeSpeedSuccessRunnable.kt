/*
 * Drives the NewSpeedView svStart in the activity, branching on activity.isClickSpeed. Without a
 * click, it marks the view CONNECTED, notifies its status listener and starts the circle
 * animation. After a click, and only while the view is still CONNECTING, it stops speedAnimator
 * and runs a one-second animation from the ring radius down to the inner radius.
 * FinishUpdateListener handles each frame and FinishEndListener handles the end.
 */
package com.github.kr328.clash

import android.animation.ValueAnimator
import com.github.kr328.clash.model.State
import com.github.kr328.clash.weight.FinishEndListener
import com.github.kr328.clash.weight.NewSpeedView

class ChangeSpeedSuccessRunnable(private val activity: AccelerateActivity) : Runnable {
    override fun run() {
        val mNewSpeedView = activity.findViewById<NewSpeedView>(R.id.svStart)
        if (!activity.isClickSpeed) {
            //不是点击进入测速的
            mNewSpeedView.currentStatus = State.CONNECTED
            mNewSpeedView.onStatusChangeListener?.onStatusChange(mNewSpeedView.currentStatus)
            // The mIsRunning check stops a circle animation that is already running from being
            // started again.
            if (!mNewSpeedView.mIsRunning) {
                mNewSpeedView.mIsRunning = true
                mNewSpeedView.mCreateCircle.run()
            }
        } else {
            if (mNewSpeedView.currentStatus == State.CONNECTING) {
                if (mNewSpeedView.speedAnimator != null) {
                    mNewSpeedView.speedAnimator!!.cancel()
                    mNewSpeedView.speedAnimator = null
                    mNewSpeedView.angle = 0f
                }
                val ringValueAnimator =
                    ValueAnimator.ofFloat(mNewSpeedView.mRingRadius, mNewSpeedView.mInnerRadius)
                //创建属性动画，从圆环半径变化到内圆半径
                ringValueAnimator.addUpdateListener(
                    NewSpeedView.FinishUpdateListener(
                        mNewSpeedView
                    )
                )
                ringValueAnimator.addListener(FinishEndListener(mNewSpeedView))
                ringValueAnimator.duration = 1000
                ringValueAnimator.start()
            }
        }
    }
}
