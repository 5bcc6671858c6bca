/*
 * The accessibility service that guards paused apps. Every window-state change goes through
 * Gate.shouldIntercept with the stored paused set; when it says so, the pause screen is started for
 * the package that came to the foreground. Connecting (or reconnecting) drops any unlocked session.
 */
package com.garvotro.app

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

class GuardService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        Gate.lockAll()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString() ?: return
        if (Gate.shouldIntercept(pkg, Prefs.blocked(this))) {
            startActivity(
                Intent(this, PauseActivity::class.java)
                    .putExtra(PauseActivity.EXTRA_PACKAGE, pkg)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /** Nothing to stop: the service gives no spoken or haptic feedback. */
    override fun onInterrupt() {}
}
