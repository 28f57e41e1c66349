package com.example.messapp

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun newInstallRoutesToIntro() {
        val activity = launch<MainActivity>().get()
        waitUntil { activity.isFinishing }
        assertEquals(IntroductoryWindowActivity::class.java.name, nextStarted(activity)?.component?.className)
        assert(SessionManager(activity).getInstallId() != null)
    }
}
