/*
 * Checks rules that need no screen: how Api reports error replies and an unreachable server, the
 * stepper's bounds, and the money and slip line formats.
 */
package com.dornebex.poolclub

import android.widget.LinearLayout
import android.widget.TextView
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class RulesTest : AppTest() {
    @Test
    fun apiTurnsErrorRepliesAndAnUnreachableServerIntoApiErrors() {
        Prefs.server = "http://127.0.0.1:${server.port}/"
        // With no login, the server's 401 and its message come through in the ApiError.
        val refused = assertThrows(Api.ApiError::class.java) { Api.get("bootstrap") }
        assertEquals(401, refused.code)
        assertEquals("Session expired. Please login again.", refused.message)

        // Port 0 yields a free port that is closed at once, so the connection is refused and the
        // code is 0.
        Prefs.server = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        val down = assertThrows(Api.ApiError::class.java) { Api.login("counter", "cue123") }
        assertEquals(0, down.code)
        assertEquals("Cannot reach the server. Check the internet connection.", down.message)
    }

    @Test
    fun stepperKeepsItsCountWithinZeroAndMax() {
        val seen = mutableListOf<Int>()
        val s = RuntimeEnvironment.getApplication().stepper("Tea", "", 2) { seen += it }
        val (minus, count, plus) = (1..3).map { s.getChildAt(it) as TextView }
        minus.performClick(); repeat(3) { plus.performClick() }
        // Minus at 0 reports 0, then plus reports 1, 2 and 2 at the max of 2.
        assertEquals(listOf(0, 1, 2, 2), seen)
        assertEquals("2", count.text.toString())
        assertEquals(LinearLayout.HORIZONTAL, s.orientation)
    }

    @Test
    fun moneyAndSlipLinesFollowTheirFormats() {
        assertEquals("Rs. 150", Prefs.money(150.0))
        assertEquals("Rs. 12.50", Prefs.money(12.5))
        assertEquals("Total" + " ".repeat(22) + "Rs. 5\n", String(Esc(32).lr("Total", "Rs. 5").bytes()))
        // Thirty characters, one space and five of amount make 36 of 32, so the line keeps one
        // space and is not cut.
        assertEquals("x".repeat(30) + " Rs. 5\n", String(Esc(32).lr("x".repeat(30), "Rs. 5").bytes()))
    }
}
