/*
 * Keeps the set of blocked package names and per-package daily attempt counts in one private
 * SharedPreferences file. Counters are stored under "attempts_" plus the package name, next to a
 * date key that recordAttempt uses to clear all counters when the day changes.
 */
package com.garvotro.app

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate

/** Local state only. */
object Prefs {
    private const val FILE = "garvotro"
    private const val KEY_BLOCKED = "blocked"
    private const val KEY_ATTEMPTS_DAY = "attempts_day"
    private const val ATTEMPTS_PREFIX = "attempts_"

    const val PAUSE_SECONDS = 10

    private fun sp(c: Context) = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * A missing entry, before anything is saved, becomes an empty set.
     */
    fun blocked(c: Context): Set<String> = sp(c).getStringSet(KEY_BLOCKED, null) ?: emptySet()

    fun setBlocked(c: Context, pkg: String, on: Boolean) {
        // Copies the stored set before editing it; adding a package already present or removing an
        // absent one leaves it unchanged.
        val set = blocked(c).toMutableSet()
        if (on) set.add(pkg) else set.remove(pkg)
        sp(c).edit().putStringSet(KEY_BLOCKED, set).apply()
    }

    /** Attempts today for this package, then increments (the count shown includes this attempt). */
    fun recordAttempt(c: Context, pkg: String): Int {
        val prefs = sp(c)
        val today = LocalDate.now().toString()
        val editor = prefs.edit()
        if (prefs.getString(KEY_ATTEMPTS_DAY, null) != today) {
            // KEY_ATTEMPTS_DAY also starts with the prefix, so it is excluded here to keep the
            // date key.
            prefs.all.keys.filter { it.startsWith(ATTEMPTS_PREFIX) && it != KEY_ATTEMPTS_DAY }
                .forEach { editor.remove(it) }
            editor.putString(KEY_ATTEMPTS_DAY, today)
        }
        val key = ATTEMPTS_PREFIX + pkg
        // prefs still holds the old date because the editor is not applied yet, so on a new day
        // the count restarts at 1; on the same day a stored 2 becomes 3.
        val n = (if (prefs.getString(KEY_ATTEMPTS_DAY, null) == today) prefs.getInt(key, 0) else 0) + 1
        editor.putInt(key, n).apply()
        return n
    }
}
