/*
 * Checks the main screen after login: its store-and-staff line, and the screen each tile opens. It
 * also checks that logout waits for a confirm dialog, and that a stored token the server rejects
 * leads back to login.
 */
package com.dornebex.poolclub

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MainTest : AppTest() {
    @Test
    fun mainScreenShowsStoreAndStaffAndOpensEachScreen() {
        val m = login()
        waitFor { "Main Hall   •   Ravi" in m.texts() }
        for ((label, screen) in listOf("New Sale" to SaleActivity::class, "Issue Pass" to IssuePassActivity::class,
                "Redeem Pass" to RedeemActivity::class, "Today" to SummaryActivity::class,
                "Printer setup" to PrinterActivity::class)) {
            m.tap(label)
            assertEquals(screen.java.name, started(m).component!!.className)
        }
        m.tap("Logout")
        // Idling the looper lets any start be recorded; none may appear until the dialog's
        // positive button is pressed.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(m).nextStartedActivity)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(LoginActivity::class.java.name, started(m).component!!.className)
        assertNull(Prefs.token)
    }

    @Test
    fun aTokenTheServerNoLongerKnowsReturnsToLogin() {
        // There is no login, so ClubServer has no session for this token and answers 401; the
        // screen must clear the token and return to LoginActivity.
        Prefs.server = "http://127.0.0.1:${server.port}"
        Prefs.token = "forgotten"
        val m = start(MainActivity::class.java)
        assertEquals(LoginActivity::class.java.name, started(m).component!!.className)
        assertNull(Prefs.token)
        assertTrue(toast()!!.contains("login again"))
    }
}
