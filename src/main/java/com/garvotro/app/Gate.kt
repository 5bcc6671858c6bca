/*
 * Decides, on each foreground change, whether the new package should be intercepted. It also
 * remembers the one package last passed to unlock, so that returning to it within sixty seconds of
 * leaving does not block it again. shouldIntercept must see every foreground change to notice when
 * the unlocked app is left. lockAll drops the session.
 */
package com.garvotro.app

import android.os.SystemClock

/**
 * Bounce-prevention memory: once the user unlocks an app, stay unlocked until
 * the blocked app has been truly gone for a full grace window. Leaving the app
 * and coming back inside that window does not re-lock it.
 */
object Gate {
    private const val GRACE_MS = 60_000L

    private var foregroundPkg: String? = null
    /** The blocked package that was just unlocked, if it has not left yet. */
    private var unlockedPkg: String? = null
    /** 0 = the unlocked app is still on screen; otherwise when it left. */
    private var leftUnlockedAt = 0L

    @Synchronized
    fun shouldIntercept(
        pkg: String,
        blocked: Set<String>,
        now: Long = SystemClock.elapsedRealtime(),
    ): Boolean {
        // Repeated reports for the same package return false without touching state, so only real
        // switches can open or end a grace window.
        if (pkg == foregroundPkg) return false  // redelivered window state
        foregroundPkg = pkg

        val unlocked = unlockedPkg
        when {
            // Still inside the session of the app that was just unlocked.
            pkg == unlocked -> {
                val left = leftUnlockedAt
                // Example: left at 100_000, back at 159_999 gives 59_999 < 60_000, so it stays
                // unlocked; back at 160_000 falls through and re-locks.
                if (left == 0L || now - left < GRACE_MS) {
                    leftUnlockedAt = 0L  // it is on screen now
                    return false
                }
                unlockedPkg = null  // grace expired while it was away: re-lock
            }
            // The unlocked app was just left; open its grace window.
            unlocked != null && leftUnlockedAt == 0L -> leftUnlockedAt = now
        }
        return pkg in blocked
    }

    @Synchronized
    fun unlock(pkg: String) {
        unlockedPkg = pkg
        leftUnlockedAt = 0L
    }

    /** Forget all in-flight sessions. */
    @Synchronized
    fun lockAll() {
        unlockedPkg = null
        foregroundPkg = null
    }
}
