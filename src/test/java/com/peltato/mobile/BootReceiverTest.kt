/*
 * Checks the boot receiver through real broadcasts: an unrelated action starts nothing, while
 * BOOT_COMPLETED starts MainActivity in a new task.
 */
package com.peltato.mobile

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {

    @Test
    fun bootStartsMainActivityInNewTaskAndOtherActionsStartNothing() {
        val app = RuntimeEnvironment.getApplication()
        app.sendBroadcast(Intent("android.intent.action.AIRPLANE_MODE"))
        // The broadcast is delivered on the main looper, which must run first.
        Dart.idle()
        assertNull(shadowOf(app).nextStartedActivity)

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Dart.idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        // A receiver is not an activity, so starting one from it needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
