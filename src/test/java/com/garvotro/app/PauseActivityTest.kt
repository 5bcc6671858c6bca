/*
 * Builds PauseActivity directly, with or without the package extra, and checks its countdown, its
 * attempt counter and the ways it closes. Choreographer frames are paused, so animations move only
 * as idle advances the clock. The screen breathes in and out over ten seconds, counting down, and
 * only then enables Open. The screen counts attempts per package, closes at once for an unknown
 * package, unlocks Gate on Open, and goes home on Never mind or Back.
 */
package com.garvotro.app

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class PauseActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun install() {
        // Frames run as the clock moves, rather than all at once when the activity is shown.
        ShadowChoreographer.setPaused(true)
        // Gate is reached statically, so its state is reset here before each test.
        Gate.lockAll()
        installApp("com.example.video", "Video")
    }

    /**
     * A null pkg leaves the extra out entirely, which exercises the missing-package path.
     */
    private fun pause(pkg: String? = "com.example.video") = Robolectric.buildActivity(
        PauseActivity::class.java,
        Intent(app, PauseActivity::class.java).apply { pkg?.let { putExtra(PauseActivity.EXTRA_PACKAGE, it) } },
    ).setup()

    private fun screen(a: Activity) = texts(a.findViewById(android.R.id.content))

    /**
     * Going home means a new-task ACTION_MAIN intent with CATEGORY_HOME, and the pause screen
     * finishing.
     */
    private fun assertWentHome(a: Activity) {
        val home = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        assertTrue(a.isFinishing)
    }

    @Test
    fun countsDownWhileBreathingThenOffersToOpen() {
        val a = pause().get()
        idle(0)
        assertNotNull(a.findViewById<ImageView>(R.id.app_icon).drawable)
        // The count is 1 because this is the first pause screen for Video in the test.
        assertEquals(
            listOf("Pause before Video", "1 attempt to open Video today", "Breathe in", "10", "Open Video in 10",
                "Never mind"),
            screen(a),
        )
        val open = a.findViewById<Button>(R.id.open)
        assertFalse(open.isEnabled)

        // In short steps: a paused Choreographer draws the animator's first frame only at the end
        // of one long idle.
        repeat(50) { idle(100) }
        // After 50 × 100 ms = 5,000 ms the prompt has switched to breathing out.
        assertEquals("Breathe out", screen(a)[2])
        repeat(50) { idle(100) }
        // At 10,000 ms the count reaches 0, the prompt becomes a question and Open gets its
        // "anyway" label.
        assertEquals(
            listOf("Pause before Video", "1 attempt to open Video today", "Breathe out", "0",
                "Do you still want to open Video?", "Open Video anyway", "Never mind"),
            screen(a),
        )
        assertTrue(open.isEnabled)
        // A second pause screen for the same package raises the day's count to 2.
        assertEquals("2 attempts to open Video today", screen(pause().get())[1])
    }

    @Test
    fun closesAtOnceWithoutAKnownPackage() {
        assertTrue(pause(null).get().isFinishing)
        // com.example.gone is not installed, so it is treated like a missing extra.
        assertTrue(pause("com.example.gone").get().isFinishing)
    }

    @Test
    fun openAnywayUnlocksAndLaunchesTheApp() {
        val a = pause().get()
        idle(10_000)
        a.findViewById<Button>(R.id.open).performClick()
        val launch = shadowOf(app).nextStartedActivity
        assertEquals("com.example.video", launch.component!!.packageName)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launch.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        assertTrue(a.isFinishing)
        // Even with the package in the paused set, Gate no longer intercepts it after Open.
        assertFalse(Gate.shouldIntercept("com.example.video", setOf("com.example.video")))
    }

    /**
     * Activity.onBackPressed is deprecated in recent Android APIs; the test still calls it.
     */
    @Suppress("DEPRECATION")
    @Test
    fun neverMindBackAndLeavingCloseTheScreen() {
        val first = pause().get()
        first.findViewById<Button>(R.id.never_mind).performClick()
        assertWentHome(first)

        val second = pause().get()
        second.onBackPressed()
        assertWentHome(second)

        val third = pause()
        // Leaving without choosing must finish the screen; only finishing is checked here, not
        // going home.
        third.pause().stop()
        assertTrue(third.get().isFinishing)
    }
}
