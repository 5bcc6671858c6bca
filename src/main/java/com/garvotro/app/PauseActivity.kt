/*
 * Shows a ten-second pause screen before the app named by the EXTRA_PACKAGE extra can be opened.
 * onCreate loads that app's label and icon and records and shows today's attempt count through
 * Prefs. It then starts a breathing animation and a countdown timer; when the timer ends, the open
 * button is relabelled and enabled. The open button unlocks the package through Gate and launches
 * it, while "never mind", back, or leaving the screen send the user home or close it. onDestroy
 * stops the timer and the animator.
 */
package com.garvotro.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.window.OnBackInvokedDispatcher

class PauseActivity : Activity() {

    /**
     * Held so onDestroy can cancel the countdown; it stays null if onCreate returns before the
     * timer is created.
     */
    private var timer: CountDownTimer? = null
    private var breathing: ValueAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a package name the screen closes before any layout is set.
        val pkg = intent.getStringExtra(EXTRA_PACKAGE) ?: run {
            finish()
            return
        }
        setContentView(R.layout.activity_pause)

        val pm = packageManager
        // An unknown or uninstalled package also closes the screen, because its label and icon
        // cannot be loaded.
        val appInfo: ApplicationInfo = try {
            pm.getApplicationInfo(pkg, 0)
        } catch (_: PackageManager.NameNotFoundException) {
            finish()
            return
        }
        val label = appInfo.loadLabel(pm).toString()
        findViewById<ImageView>(R.id.app_icon).setImageDrawable(appInfo.loadIcon(pm))
        findViewById<TextView>(R.id.title).text = getString(R.string.pause_title, label)

        // Runs once per onCreate, so each showing of this screen counts as one attempt, and the
        // returned number already includes it.
        val attempts = Prefs.recordAttempt(this, pkg)
        findViewById<TextView>(R.id.attempts).text =
            resources.getQuantityString(R.plurals.attempts_today, attempts, attempts, label)

        val countdownView = findViewById<TextView>(R.id.countdown)
        val promptView = findViewById<TextView>(R.id.prompt)
        val openButton = findViewById<Button>(R.id.open)
        // If the package has no launch intent, the click still unlocks it and closes the screen
        // without starting anything.
        openButton.setOnClickListener {
            Gate.unlock(pkg)
            packageManager.getLaunchIntentForPackage(pkg)?.let {
                // NEW_TASK starts the target app in its own task rather than on top of this one.
                startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            finish()
        }
        findViewById<Button>(R.id.never_mind).setOnClickListener { goHome() }

        // From Android 13, back arrives through this callback; older versions reach onBackPressed
        // instead, and both go home.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) { goHome() }
        }

        // Breathing circle with a text hint alongside it.
        val circle = findViewById<View>(R.id.circle)
        val hint = findViewById<TextView>(R.id.breath_hint)
        startBreathing(circle, hint)

        // Ticks every 200 ms over 10 s, and onTick rounds the remaining time up, so 9800 ms shows
        // 10 and 200 ms shows 1; "0" appears only in onFinish.
        timer = object : CountDownTimer(Prefs.PAUSE_SECONDS * 1000L, 200) {
            override fun onTick(msLeft: Long) {
                val secs = ((msLeft + 999) / 1000).toInt()
                countdownView.text = secs.toString()
                openButton.text = getString(R.string.open_in, label, secs)
            }

            override fun onFinish() {
                countdownView.text = "0"
                promptView.text = getString(R.string.still_want, label)
                promptView.visibility = View.VISIBLE
                openButton.text = getString(R.string.open_anyway, label)
                // This is the only place the code enables the button, after the full countdown.
                openButton.isEnabled = true
            }
        }.start()
    }

    private fun startBreathing(circle: View, hint: TextView) {
        hint.setText(R.string.breathe_in)
        // The scale runs from 0.55 to 1.0 over 4 s, then reverses, without end; each
        // onAnimationRepeat marks a turn between growing and shrinking.
        breathing = ValueAnimator.ofFloat(0.55f, 1.0f).apply {
            duration = BREATH_MS
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                val s = it.animatedValue as Float
                circle.scaleX = s
                circle.scaleY = s
            }
            // Starts true to match the first "breathe in" hint; the first repeat, when the circle
            // starts shrinking, flips it to "breathe out".
            var inhale = true
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationRepeat(a: Animator) {
                    inhale = !inhale
                    hint.setText(if (inhale) R.string.breathe_in else R.string.breathe_out)
                }
            })
            start()
        }
    }

    /**
     * Shared by the never-mind button and both back paths: it opens the home screen and closes
     * this one.
     */
    private fun goHome() {
        startActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        finish()
    }

    @Deprecated("Only used below Android 13; newer versions use the callback registered in onCreate")
    override fun onBackPressed() = goHome()

    // Leaving the pause screen (Home / Recents) closes it.
    override fun onStop() {
        super.onStop()
        // The isFinishing check avoids a second finish when the screen is already closing, for
        // example after goHome or the open button.
        if (!isFinishing) finish()
    }

    override fun onDestroy() {
        // Cancelling here stops timer ticks and animator updates from writing to the views of a
        // destroyed activity.
        timer?.cancel()
        breathing?.cancel()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_PACKAGE = "com.garvotro.app.extra.PACKAGE"
        private const val BREATH_MS = 4000L
    }
}
