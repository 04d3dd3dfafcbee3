package com.welmevio.botsync

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherStartsMainActivityWithItsChannel() {
        val reply = launchMainActivity().get().send("noSuchMethod").await()
        assertEquals("notImplemented", reply.errorCode)
    }
}
