/*
 * Exercises Prefs against its "garvotro" shared-preferences file. Attempt counts are kept per
 * package for the current day and restart when the stored day differs from today. setBlocked adds
 * or removes exactly one package, and repeats do nothing.
 */
package com.garvotro.app

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun attemptsCountPerPackageAndRestartOnANewDay() {
        assertEquals(1, Prefs.recordAttempt(app, "com.example.video"))
        assertEquals(2, Prefs.recordAttempt(app, "com.example.video"))
        assertEquals(1, Prefs.recordAttempt(app, "com.example.mail"))

        val file = app.getSharedPreferences("garvotro", Context.MODE_PRIVATE)
        // A past stored day makes the next record start a new day: the count returns to 1, the day
        // becomes today and other packages' counters are removed.
        file.edit().putString("attempts_day", "2020-01-01").commit()
        assertEquals(1, Prefs.recordAttempt(app, "com.example.video"))
        assertEquals(LocalDate.now().toString(), file.getString("attempts_day", null))
        assertEquals(false, file.contains("attempts_com.example.mail"))
    }

    @Test
    fun setBlockedAddsAndRemovesOnePackage() {
        Prefs.setBlocked(app, "a", true)
        Prefs.setBlocked(app, "b", true)
        // Adding "a" again leaves the set unchanged.
        Prefs.setBlocked(app, "a", true)
        assertEquals(setOf("a", "b"), Prefs.blocked(app))
        Prefs.setBlocked(app, "a", false)
        // Removing a package that was never added has no effect.
        Prefs.setBlocked(app, "c", false)
        assertEquals(setOf("b"), Prefs.blocked(app))
    }
}
