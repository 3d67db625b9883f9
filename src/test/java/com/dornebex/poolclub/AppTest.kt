package com.dornebex.poolclub

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ClubServer
import stubs.PrinterStub

/** Runs the app under Robolectric against the stand-ins, started on free ports of 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: ClubServer
    lateinit var printer: PrinterStub

    @Before fun startStubs() { server = ClubServer(0); printer = PrinterStub(0) }
    @After fun stopStubs() { server.stop(); printer.stop() }

    /** Runs the main looper until [done] holds, as the screen's background calls come back. */
    fun waitFor(done: () -> Boolean) {
        repeat(1000) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(10) }
        fail("timed out")
    }

    fun <A : Activity> start(cls: Class<A>, intent: Intent? = null): A =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** The intent that [from] started next. */
    fun started(from: Activity): Intent {
        var i: Intent? = null
        waitFor { i = shadowOf(from).nextStartedActivity; i != null }
        return i!!
    }

    /** Starts the screen that [from] opened next, as Android would. */
    @Suppress("UNCHECKED_CAST")
    fun next(from: Activity): Activity = started(from).let { start(Class.forName(it.component!!.className) as Class<Activity>, it) }

    /** Logs in through the login form. */
    fun login(): MainActivity {
        val a = start(LoginActivity::class.java)
        a.type("Website address", "http://127.0.0.1:${server.port}")
        a.type("Username", "counter"); a.type("Password", "cue123")
        a.tap("Login")
        return next(a) as MainActivity
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()
}

fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

fun Activity.views() = window.decorView.tree()
fun Activity.texts() = views().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
fun Activity.type(hint: String, text: String) =
    views().filterIsInstance<TextInputLayout>().first { it.hint == hint }.editText!!.setText(text)

/** Taps the shown text [label] (any case) or the tappable card holding it. */
fun Activity.tap(label: String, nth: Int = 0) {
    views().filterIsInstance<TextView>().filter { it.isShown && it.text.toString().equals(label, true) }
        .mapNotNull { v -> generateSequence<View>(v) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() } }[nth]
        .performClick()
}
