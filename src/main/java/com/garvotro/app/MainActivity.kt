/*
 * Shows whether GuardService is enabled as an accessibility service, and lists launchable apps
 * split into paused ones (those in Prefs.blocked) and others, filtered by a search box. Apps load
 * once on a background thread. Every change to the blocked set or the query rebuilds the flat rows
 * list, which RowAdapter and the click listener index by position. Pausing is immediate, while
 * unpausing goes through a dialog whose remove button only turns enabled after a ten-second
 * countdown.
 */
package com.garvotro.app

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView

class MainActivity : Activity() {

    private lateinit var statusCard: View
    private lateinit var statusDot: View
    private lateinit var status: TextView
    private lateinit var statusDetail: TextView
    private lateinit var enable: Button
    private lateinit var search: EditText

    /**
     * Held so onStop can dismiss a dialog still on screen; the dismiss listener sets it back to
     * null.
     */
    private var unpauseDialog: Dialog? = null
    private var allApps: List<AppEntry> = emptyList()
    /**
     * Item clicks and every adapter method read this list by position, so it is only swapped in
     * rebuildRows, right before notifyDataSetChanged.
     */
    private var rows: List<Row> = emptyList()
    private val adapter = RowAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        statusCard = findViewById(R.id.status_card)
        statusDot = findViewById(R.id.status_dot)
        status = findViewById(R.id.status)
        statusDetail = findViewById(R.id.status_detail)
        enable = findViewById<Button>(R.id.enable).apply {
            setOnClickListener {
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            }
        }
        search = findViewById(R.id.search)

        findViewById<ListView>(R.id.apps).apply {
            adapter = this@MainActivity.adapter
            // Paused apps ask for confirmation before unpausing; others are paused at once.
            setOnItemClickListener { _, _, position, _ ->
                val app = (rows[position] as? AppRow)?.app ?: return@setOnItemClickListener
                // Blocked state is read again from Prefs on each click rather than taken from the
                // row, so the choice follows the stored set.
                if (app.pkg in Prefs.blocked(this@MainActivity)) {
                    confirmUnpause(app)
                    return@setOnItemClickListener
                }
                Prefs.setBlocked(this@MainActivity, app.pkg, true)
                refresh()
            }
        }

        search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = rebuildRows()
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        loadApps()
    }

    override fun onResume() {
        super.onResume()
        updateStatus()
    }

    override fun onStop() {
        super.onStop()
        unpauseDialog?.dismiss()
    }

    private fun loadApps() {
        val loading = findViewById<ProgressBar>(R.id.loading)
        // Querying launcher activities and loading labels and icons run off the main thread; the
        // result is handed back with runOnUiThread because rebuildRows touches views.
        Thread {
            val pm = packageManager
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            // distinctBy keeps one entry per package when it has several launcher activities, and
            // this app's own package is dropped so it never appears in the list.
            val loaded = pm.queryIntentActivities(intent, 0)
                .distinctBy { it.activityInfo.packageName }
                .filter { it.activityInfo.packageName != packageName }
                .map {
                    AppEntry(
                        it.loadLabel(pm).toString(),
                        it.activityInfo.packageName,
                        it.loadIcon(pm),
                    )
                }
                .sortedBy { it.label.lowercase() }
            runOnUiThread {
                allApps = loaded
                loading.visibility = View.GONE
                rebuildRows()
            }
        }.start()
    }

    private fun refresh() {
        rebuildRows()
        updateStatus()
    }

    private fun rebuildRows() {
        // An empty or blank query shows every loaded app; otherwise a case-insensitive match on
        // label or package name keeps the app.
        val query = search.text.toString().trim()
        val blocked = Prefs.blocked(this)
        val filtered = if (query.isEmpty()) allApps else allApps.filter {
            it.label.contains(query, ignoreCase = true) ||
                it.pkg.contains(query, ignoreCase = true)
        }
        // partition keeps the alphabetical order inside each section.
        val (paused, others) = filtered.partition { it.pkg in blocked }

        rows = buildList {
            add(HeaderRow(getString(R.string.section_paused, paused.size)))
            // The hint waits until apps have loaded; with a query that matches no paused app it
            // uses the search wording instead.
            if (paused.isEmpty() && allApps.isNotEmpty()) {
                add(EmptyRow(getString(if (query.isEmpty()) R.string.empty_paused else R.string.empty_search)))
            }
            paused.forEach { add(AppRow(it)) }
            // The second header is left out when no unpaused app matches.
            if (others.isNotEmpty()) {
                add(HeaderRow(getString(R.string.section_other)))
                others.forEach { add(AppRow(it)) }
            }
        }
        adapter.notifyDataSetChanged()
    }

    private fun updateStatus() {
        // Rechecked in onResume, so coming back from accessibility settings updates the card and
        // hides the enable button.
        val on = isServiceEnabled()
        status.setText(if (on) R.string.status_on else R.string.status_off)
        statusDot.backgroundTintList =
            ColorStateList.valueOf(getColor(if (on) R.color.success else R.color.danger))
        statusCard.setBackgroundResource(if (on) R.drawable.bg_card else R.drawable.bg_card_warning)
        statusDetail.text = if (on) {
            val n = Prefs.blocked(this).size
            // n picks the plural form; n and PAUSE_SECONDS are the format arguments.
            resources.getQuantityString(R.plurals.status_on_detail, n, n, Prefs.PAUSE_SECONDS)
        } else {
            getString(R.string.status_off_detail)
        }
        enable.visibility = if (on) View.GONE else View.VISIBLE
    }

    private fun isServiceEnabled(): Boolean {
        // The setting holds colon-separated flattened component names; null means no service is
        // enabled.
        val raw = Settings.Secure.getString(
            contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        ) ?: return false
        val target = ComponentName(this, GuardService::class.java)
        // Comparing ComponentName objects lets short forms such as a leading-dot class name match
        // as well as full ones.
        return raw.split(':').any { ComponentName.unflattenFromString(it) == target }
    }

    private fun confirmUnpause(app: AppEntry) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_unpause)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        dialog.findViewById<ImageView>(R.id.icon).setImageDrawable(app.icon)
        dialog.findViewById<TextView>(R.id.title).text =
            getString(R.string.unpause_title, app.label)
        dialog.findViewById<TextView>(R.id.body).text =
            getString(R.string.unpause_body, 10)

        val bar = dialog.findViewById<ProgressBar>(R.id.progress)
        val remove = dialog.findViewById<Button>(R.id.remove)
        val totalMs = 10_000L
        // Counts down before the remove button is enabled; cancelled when the dialog is dismissed.
        val timer = object : CountDownTimer(totalMs, 50) {
            override fun onTick(msLeft: Long) {
                // Rounds up to whole seconds: 9_001 ms left shows 10 and 1 ms shows 1, so the
                // label never reads 0 before onFinish.
                remove.text = getString(R.string.remove_in, ((msLeft + 999) / 1000).toInt())
                // Fills the bar with elapsed time: with a max of 100 and 2_500 ms left, 7_500 *
                // 100 / 10_000 = 75.
                bar.progress = ((totalMs - msLeft) * bar.max / totalMs).toInt()
            }

            override fun onFinish() {
                bar.progress = bar.max
                remove.setText(R.string.remove)
                remove.isEnabled = true
            }
        }

        // Prefs is written before refresh so the rebuilt rows and status count see the app as
        // unpaused.
        remove.setOnClickListener {
            Prefs.setBlocked(this, app.pkg, false)
            refresh()
            dialog.dismiss()
        }
        dialog.findViewById<Button>(R.id.keep).setOnClickListener { dialog.dismiss() }
        // Every dismissal (keep, remove, back or onStop) cancels the timer, so ticks no longer
        // update a dialog that is gone.
        dialog.setOnDismissListener {
            timer.cancel()
            unpauseDialog = null
        }

        unpauseDialog = dialog
        dialog.show()
        timer.start()
    }

    private inner class RowAdapter : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(position: Int) = rows[position]
        override fun getItemId(position: Int) = position.toLong()
        /**
         * Must match the three values from getItemViewType, so the convertView handed to getView
         * always comes from the same layout kind and the casts below hold.
         */
        override fun getViewTypeCount() = 3

        override fun getItemViewType(position: Int) = when (rows[position]) {
            is HeaderRow -> 0
            is EmptyRow -> 1
            is AppRow -> 2
        }

        /**
         * Headers and hints are not clickable, so the item listener normally sees only AppRow; it
         * still checks with as?.
         */
        override fun isEnabled(position: Int) = rows[position] is AppRow

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return when (val row = rows[position]) {
                is HeaderRow -> {
                    val v = convertView ?: inflate(R.layout.item_header, parent)
                    (v as TextView).text = row.title
                    v
                }
                is EmptyRow -> {
                    ((convertView ?: inflate(R.layout.item_empty, parent)) as TextView).apply {
                        text = row.text
                    }
                }
                is AppRow -> {
                    val v = convertView ?: inflate(R.layout.item_app, parent)
                    v.findViewById<ImageView>(R.id.icon).setImageDrawable(row.app.icon)
                    v.findViewById<TextView>(R.id.label).text = row.app.label
                    v.findViewById<TextView>(R.id.pkg).text = row.app.pkg
                    // Read from Prefs on every bind, so recycled rows never carry another app's
                    // switch state.
                    v.findViewById<Switch>(R.id.toggle).isChecked =
                        row.app.pkg in Prefs.blocked(this@MainActivity)
                    v
                }
            }
        }

        private fun inflate(layout: Int, parent: ViewGroup) =
            layoutInflater.inflate(layout, parent, false)
    }

    /**
     * Holds the icon already loaded on the background thread, so binding a row does no package
     * lookups.
     */
    private class AppEntry(val label: String, val pkg: String, val icon: Drawable)

    private sealed interface Row
    private class HeaderRow(val title: String) : Row
    private class EmptyRow(val text: String) : Row
    private class AppRow(val app: AppEntry) : Row
}
