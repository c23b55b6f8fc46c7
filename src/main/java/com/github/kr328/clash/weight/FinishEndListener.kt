package com.github.kr328.clash.weight

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import com.github.kr328.clash.model.State

/**
 * At the end of the shrink the view turns CONNECTED and starts the spreading circles, unless they
 * already run.
 */
class FinishEndListener(private val view: NewSpeedView) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        view.currentStatus = State.CONNECTED
        view.onStatusChangeListener?.onStatusChange(view.currentStatus)
        if (!view.mIsRunning) {
            view.mIsRunning = true
            view.mCreateCircle.run()
        }
    }
}
