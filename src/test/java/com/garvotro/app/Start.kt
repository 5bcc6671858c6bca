/*
 * The start. Robolectric stands in for the Android device: this installs a few launchable apps,
 * opens the launcher activity that the manifest declares, lets the app list load and prints what
 * the main screen shows. Run it with `mvn -q test -Dtest=Start`.
 */
package com.garvotro.app

import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        installApp("com.example.mail", "Mail")
        installApp("com.example.video", "Video")
        installApp("com.example.news", "News")
        val screen = launchMain().get().findViewById<View>(android.R.id.content)
        texts(screen).forEach(::println)
    }
}
