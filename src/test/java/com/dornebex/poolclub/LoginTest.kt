/*
 * Checks the login screen: it is the app's launch screen with three boxes, a logo and one button.
 * Its form refuses a login with a box left empty and one with a wrong password. A good login
 * stores the server address and staff name and opens MainActivity. A token already in Prefs skips
 * the form.
 */
package com.dornebex.poolclub

import android.widget.Button
import android.widget.ImageView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {
    @Test
    fun appStartsOnTheLoginForm() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
        val a = start(LoginActivity::class.java, launch)
        // The hints are compared in layout order, so reordering the boxes breaks this test.
        assertEquals(listOf("Username", "Password", "Website address"),
            a.views().filterIsInstance<TextInputLayout>().map { it.hint.toString() })
        assertNotNull(a.views().filterIsInstance<ImageView>().single { it.contentDescription == "Pool Club" }.drawable)
        // The button reads in capitals, while tap matches text in any case, so login() in AppTest
        // can tap "Login".
        assertEquals(listOf("LOGIN"), a.views().filterIsInstance<Button>().map { it.text.toString() })
    }

    @Test
    fun loginChecksTheBoxesAndTheServerThenOpensTheMainScreen() {
        val a = start(LoginActivity::class.java)
        // The address is typed with a trailing slash; the check at the end expects Prefs.server
        // saved without it.
        a.type("Website address", "http://127.0.0.1:${server.port}/")
        a.type("Username", "counter")
        a.tap("Login")
        // The toast is read at once, without waitFor, so this refusal must come before any server
        // reply.
        assertEquals("Fill in all three boxes.", toast())

        a.type("Password", "wrong")
        a.tap("Login")
        waitFor { toast() == "Invalid username or password." }
        assertNull(shadowOf(a).nextStartedActivity)
        assertNull(Prefs.token)

        a.type("Password", "cue123")
        a.tap("Login")
        assertEquals(MainActivity::class.java.name, started(a).component!!.className)
        assertEquals("http://127.0.0.1:${server.port}", Prefs.server)
        assertEquals("Ravi", Prefs.staffName)
    }

    @Test
    fun aStoredTokenSkipsTheForm() {
        Prefs.token = "kept"
        val a = start(LoginActivity::class.java)
        assertEquals(MainActivity::class.java.name, started(a).component!!.className)
        assertTrue(a.isFinishing)
    }
}
