/*
 * Tests the main screen, started through launchMain, against a few installed launchable apps. The
 * main screen has a status card driven by the enabled-accessibility-services setting, a searchable
 * list split into a paused section and an other-apps section, and an unpause dialog with a
 * ten-second countdown. Rows are read with texts, one line per list row with the row's parts
 * joined by " | ". others is the expected other-apps section when nothing is paused and the search
 * box is empty.
 */
package com.garvotro.app

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Alpha, beta, Zeta means sorting ignores case; a case-sensitive order would put "beta" last.
     * The app under test is absent even though it has a launcher activity.
     */
    private val others = listOf(
        "Other apps", "Alpha | org.alpha | [off]", "beta | com.example.beta | [off]",
        "Zeta | com.example.zeta | [off]",
    )

    @Before
    fun install() {
        installApp("com.example.zeta", "Zeta")
        installApp("com.example.beta", "beta")
        // A second launcher activity in the same package; the list must still show that package
        // only once.
        installApp("com.example.beta", "beta", "Second")
        installApp("org.alpha", "Alpha")
    }

    /**
     * Writes the colon-separated list of enabled services that the status card is expected to
     * read.
     */
    private fun guard(services: String) =
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, services)

    private fun rows(a: Activity) = texts(a.findViewById<ListView>(R.id.apps))

    @Test
    fun statusCardFollowsTheAccessibilitySettingOnResume() {
        // Only another package's service is enabled, so the card must report the guard as off.
        guard("com.other/.Reader")
        Prefs.setBlocked(app, "org.alpha", true)
        val controller = launchMain()
        val a = controller.get()
        val card = a.findViewById<View>(R.id.status_card)
        fun assertCard(texts: List<String>, dot: Int, background: Int) {
            assertEquals(texts, texts(card))
            assertEquals(a.getColor(dot), a.findViewById<View>(R.id.status_dot).backgroundTintList!!.defaultColor)
            assertEquals(a.getColor(background), (card.background as GradientDrawable).color!!.defaultColor)
        }
        assertCard(
            listOf("Guard is off", a.getString(R.string.status_off_detail), "Turn on"),
            R.color.danger, R.color.card_warning,
        )

        // The short form "/.GuardService" counts as enabled here, and the full class name form is
        // used in tappingAnAppPausesIt.
        guard("com.other/.Reader:com.garvotro.app/.GuardService")
        // Pausing and then resuming makes the card read the setting again.
        controller.pause().resume()
        assertCard(
            listOf("Guard is on", "1 paused app waits 10 seconds before it opens."),
            R.color.success, R.color.card,
        )
    }

    @Test
    fun enableButtonOpensAccessibilitySettings() {
        launchMain().get().findViewById<Button>(R.id.enable).performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun listsEachLaunchableAppOnceSortedByLabel() {
        val a = launchMain().get()
        assertEquals(listOf("Paused (0)", "No paused apps yet. Tap an app to pause it.") + others, rows(a))
    }

    @Test
    fun searchFiltersByLabelOrPackage() {
        Prefs.setBlocked(app, "com.example.zeta", true)
        val a = launchMain().get()
        val search = a.findViewById<EditText>(R.id.search)
        search.setText("ALP")
        assertEquals(
            listOf("Paused (0)", "No paused app matches your search.", "Other apps", "Alpha | org.alpha | [off]"),
            rows(a),
        )
        search.setText("example.zeta")
        assertEquals(listOf("Paused (1)", "Zeta | com.example.zeta | [on]"), rows(a))
    }

    @Test
    fun tappingAnAppPausesIt() {
        guard("com.garvotro.app/com.garvotro.app.GuardService")
        val a = launchMain().get()
        val list = a.findViewById<ListView>(R.id.apps)
        // Position 0 is the "Paused (0)" header, and tapping it must change nothing.
        list.performItemClick(null, 0, 0)  // a header
        assertEquals(emptySet<String>(), Prefs.blocked(a))

        // Rows are Paused header (0), empty-section message (1), Other apps (2), Alpha (3), beta
        // (4), so position 4 is beta.
        list.performItemClick(null, 4, 0)
        assertEquals(setOf("com.example.beta"), Prefs.blocked(a))
        assertEquals(
            listOf("Paused (1)", "beta | com.example.beta | [on]", "Other apps", "Alpha | org.alpha | [off]",
                "Zeta | com.example.zeta | [off]"),
            rows(a),
        )
        assertEquals("1 paused app waits 10 seconds before it opens.",
            a.findViewById<TextView>(R.id.status_detail).text.toString())
    }

    @Test
    fun unpauseDialogEnablesRemoveAfterTenSeconds() {
        Prefs.setBlocked(app, "com.example.beta", true)
        val a = launchMain().get()
        // With beta paused, position 1 is its row; tapping a paused app opens the unpause dialog
        // instead of unpausing it at once.
        a.findViewById<ListView>(R.id.apps).performItemClick(null, 1, 0)
        val dialog = ShadowDialog.getLatestDialog()
        val remove = dialog.findViewById<Button>(R.id.remove)
        val bar = dialog.findViewById<ProgressBar>(R.id.progress)
        // Runs main-looper tasks that are already due before the dialog texts are read.
        idle(0)
        assertEquals(listOf("Unpause beta?", "Take 10 seconds to be sure.", "Remove in 10", "Keep paused"),
            texts(dialog.window!!.decorView))
        assertFalse(remove.isEnabled)

        // 100 ms before the end the label shows 1, so leftover time is rounded up to a whole
        // second; 99 is 9,900 of 10,000 ms as a percentage.
        idle(9_900)
        assertEquals("Remove in 1", remove.text.toString())
        assertEquals(99, bar.progress)
        assertFalse(remove.isEnabled)

        // At exactly 10,000 ms the button becomes enabled.
        idle(100)
        assertEquals("Remove", remove.text.toString())
        assertEquals(100, bar.progress)
        assertTrue(remove.isEnabled)

        remove.performClick()
        assertFalse(dialog.isShowing)
        assertEquals(emptySet<String>(), Prefs.blocked(a))
        assertEquals(listOf("Paused (0)", "No paused apps yet. Tap an app to pause it.") + others, rows(a))
    }

    @Test
    fun keepAndLeavingTheScreenCloseTheDialogAndKeepTheApp() {
        Prefs.setBlocked(app, "com.example.beta", true)
        val controller = launchMain()
        val list = controller.get().findViewById<ListView>(R.id.apps)
        list.performItemClick(null, 1, 0)
        val first = ShadowDialog.getLatestDialog()
        first.findViewById<Button>(R.id.keep).performClick()
        assertFalse(first.isShowing)

        list.performItemClick(null, 1, 0)
        val second = ShadowDialog.getLatestDialog()
        // Leaving the screen must close an open dialog without unpausing the app.
        controller.pause().stop()
        assertFalse(second.isShowing)
        assertEquals(setOf("com.example.beta"), Prefs.blocked(app))
    }
}
