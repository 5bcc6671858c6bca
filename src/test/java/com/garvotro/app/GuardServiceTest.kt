/*
 * Drives GuardService directly with hand-built accessibility events and reads back whatever
 * activity it started from the Robolectric application shadow. Each test begins with Gate locked,
 * a freshly set-up service and com.example.video in the paused set. assertPauses checks the three
 * things the pause intent must carry: the PauseActivity class, the package extra and the new-task
 * bit. The tests cover event-type filtering, no second start while the same app stays in front,
 * the sixty-second unlock window and relocking on connect.
 */
package com.garvotro.app

import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GuardServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var guard: GuardService

    @Before
    fun connect() {
        // Gate is reached statically, so its state outlives a single test and is reset before each
        // one.
        Gate.lockAll()
        guard = Robolectric.setupService(GuardService::class.java)
        Prefs.setBlocked(app, "com.example.video", true)
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call sees only what this one
     * event started, or null if nothing was started.
     */
    private fun show(pkg: String, type: Int = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED): Intent? {
        guard.onAccessibilityEvent(AccessibilityEvent.obtain(type).apply { packageName = pkg })
        return shadowOf(app).nextStartedActivity
    }

    private fun assertPauses(started: Intent?) {
        assertEquals(PauseActivity::class.java.name, started!!.component!!.className)
        assertEquals("com.example.video", started.getStringExtra(PauseActivity.EXTRA_PACKAGE))
        // The mask keeps only the new-task bit, so other flags do not matter; the bit is required
        // because the start comes from a service rather than an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun pausedAppInTheForegroundStartsThePauseScreen() {
        // Mail is not paused, and a click event is ignored because only window-state changes are
        // checked.
        assertNull(show("com.example.mail"))
        assertNull(show("com.example.video", AccessibilityEvent.TYPE_VIEW_CLICKED))
        assertPauses(show("com.example.video"))
        assertNull(show("com.example.video"))  // redelivered
    }

    @Test
    fun unlockedAppStaysOpenUntilGoneForSixtySeconds() {
        assertPauses(show("com.example.video"))
        // The pause screen's own package comes to the front, as it would once PauseActivity shows.
        show("com.garvotro.app")
        Gate.unlock("com.example.video")
        assertNull(show("com.example.video"))
        show("com.example.launcher")
        // Leaving to the launcher starts the gone timer; 59,999 ms later the app is still
        // unlocked.
        idle(59_999)
        assertNull(show("com.example.video"))
        show("com.example.launcher")
        // The timer restarts at the second launcher event, and a full 60,000 ms away relocks the
        // app.
        idle(60_000)
        assertPauses(show("com.example.video"))
    }

    @Test
    fun connectingDropsTheUnlockedApp() {
        Gate.unlock("com.example.video")
        // Reflection is needed because onServiceConnected is protected; it calls Gate.lockAll,
        // which drops the unlock.
        GuardService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }
            .invoke(guard)
        assertPauses(show("com.example.video"))
    }
}
