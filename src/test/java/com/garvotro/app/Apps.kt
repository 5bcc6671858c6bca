/*
 * Test helpers, used by Start and the tests: install launchable apps into Robolectric's package
 * manager, open the launcher activity that the manifest declares, and read a screen as text.
 */
package com.garvotro.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

fun installApp(pkg: String, label: String, activity: String = "Main") {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    pm.installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply {
            packageName = pkg
            nonLocalizedLabel = label
        }
    })
    val cn = ComponentName(pkg, "$pkg.$activity")
    pm.addActivityIfNotPresent(cn)
    pm.addIntentFilterForActivity(
        cn, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
    )
}

/** Starts the app as a launcher does and waits until its app list has loaded. */
fun launchMain(): ActivityController<out Activity> {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val cls = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
    val controller = Robolectric.buildActivity(cls, launch).setup()
    val loading = controller.get().findViewById<View>(R.id.loading)
    repeat(500) {
        if (loading.visibility == View.GONE) return controller
        Thread.sleep(10)
        idle(0)
    }
    error("the app list did not load")
}

/** Advances the clock, running the timers and animations due by then. */
fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** The texts of the visible views, in screen order; a list gives one line per row. */
fun texts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is ListView -> List(v.adapter.count) { texts(v.adapter.getView(it, null, v)).joinToString(" | ") }
    v is CompoundButton -> listOf(v.text.toString(), if (v.isChecked) "[on]" else "[off]")
    v is TextView -> listOf(v.text.ifEmpty { v.hint ?: "" }.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}.filter { it.isNotEmpty() }
