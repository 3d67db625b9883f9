/*
 * Provides the common screen frame and background-call handling that app activities extend. root
 * builds the layout, including the progress bar that setBusy toggles. async marks the screen busy,
 * runs work on the shared Bg pool, then returns to the UI thread. There it delivers the result,
 * sends 401 errors back to login or reports other failures. Only one async call runs at a time per
 * activity.
 */
package com.dornebex.poolclub

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.progressindicator.LinearProgressIndicator

/** Shared scaffolding: title bar, global busy bar, background async, error UX. */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Number of async calls in flight; any value above 0 shows the progress bar.
     */
    private var busyCount = 0
    private lateinit var progress: LinearProgressIndicator

    /** Builds the standard screen: thin progress bar + scrollable pad. */
    protected fun root(title: String, showBack: Boolean = true): LinearLayout {
        // root replaces the content view, so each call rebuilds the whole screen; callers add
        // their widgets to the returned pad.
        val screen = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            fitsSystemWindows = true
        }
        progress = LinearProgressIndicator(this).apply {
            isIndeterminate = true
            setIndicatorColor(Brand.GOLD)
            trackColor = 0x33FFFFFF
            visibility = View.INVISIBLE
        }
        screen.addView(progress, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        val pad = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(32))
        }
        if (title.isNotEmpty()) {
            val bar = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            if (showBack) {
                bar.addView(tv("‹", 36f, true, Brand.GOLD).apply {
                    setPadding(dp(4), 0, dp(16), dp(6))
                    setOnClickListener { finish() }
                })
            }
            bar.addView(tv(title.uppercase(), 22f, true, Brand.GOLD))
            pad.addView(bar)
            pad.addView(View(this).apply { setBackgroundColor(Brand.GOLD_DARK) },
                LinearLayout.LayoutParams(MATCH_PARENT, dp(1)))
        }
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            addView(pad, ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        // Height 0 with weight 1 lets the scroll area take all the space left below the progress
        // bar.
        screen.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        setContentView(screen)
        return pad
    }

    /**
     * Acts only when box sits directly inside a ScrollView, as the pad from root does; posting
     * defers the scroll until after layout.
     */
    protected fun scrollTop(box: View) {
        (box.parent as? ScrollView)?.let { scroll -> scroll.post { scroll.scrollTo(0, 0) } }
    }

    protected fun toast(msg: String) =
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    private fun setBusy(on: Boolean) {
        busyCount += if (on) 1 else -1
        // async may run before root has been called, so the bar is touched only once it exists.
        if (::progress.isInitialized) {
            progress.visibility = if (busyCount > 0) View.VISIBLE else View.INVISIBLE
        }
    }

    /** Runs [work] off the main thread; [ok] and [fail] come back on the UI thread. */
    protected fun <T> async(work: () -> T, fail: ((String) -> Unit)? = null, ok: (T) -> Unit) {
        // A second call made while one is running is dropped silently, and neither ok nor fail
        // fires.
        if (busyCount > 0) return // a call is already in flight
        setBusy(true)
        Bg.pool.execute {
            val result = runCatching { work() }
            runOnUiThread {
                // The counter is released before the finishing check, so it is decremented even
                // when the activity has already closed.
                setBusy(false)
                if (isFinishing || isDestroyed) return@runOnUiThread
                result.fold(
                    onSuccess = { ok(it) },
                    onFailure = { err ->
                        if (err is Api.ApiError && err.code == 401) {
                            // A 401 clears the stored token and restarts at LoginActivity with the
                            // task cleared, bypassing fail.
                            Prefs.token = null
                            toast(err.message ?: "Please login again.")
                            startActivity(Intent(this, LoginActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
                        } else {
                            val msg = err.message ?: "Something went wrong."
                            if (fail != null) fail(msg) else toast(msg)
                        }
                    }
                )
            }
        }
    }

    /** Non-cancelable AlertDialog with up to three buttons. */
    protected fun popup(title: String, msg: String, buttons: List<Pair<String, () -> Unit>>) {
        // Buttons map by position to positive, negative and neutral, and entries past the third
        // are ignored. Because the dialog is not cancelable, back presses and outside taps do not
        // close it.
        val b = AlertDialog.Builder(this).setTitle(title).setMessage(msg).setCancelable(false)
        buttons.getOrNull(0)?.let { p -> b.setPositiveButton(p.first) { _, _ -> p.second() } }
        buttons.getOrNull(1)?.let { n -> b.setNegativeButton(n.first) { _, _ -> n.second() } }
        buttons.getOrNull(2)?.let { nu -> b.setNeutralButton(nu.first) { _, _ -> nu.second() } }
        b.show()
    }
}
