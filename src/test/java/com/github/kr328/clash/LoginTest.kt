package com.github.kr328.clash

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun signInOpensMainScreen() {
        val intent = Harness.signIn()!!
        assertEquals(AccelerateActivity::class.java.name, intent.component!!.className)
    }
}
