package com.github.kr328.clash

import android.animation.ValueAnimator
import com.github.kr328.clash.weight.NewSpeedView

/**
 * Turns the connecting ring: the animator's Float value is the ring's angle in degrees.
 */
class NewSpeedStartListener(private val view: NewSpeedView) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        view.angle = animation.animatedValue as Float
        view.invalidate()
    }
}
