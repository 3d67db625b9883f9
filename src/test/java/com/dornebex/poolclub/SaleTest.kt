/*
 * Checks a sale end to end. An empty cart is refused, and two pool games and a tea make Rs. 255
 * with one token per line. The test then shares the tokens, prints them and starts a new sale.
 */
package com.dornebex.poolclub

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SaleTest : AppTest() {
    @Test
    fun aSaleGivesATokenPerItemLineToShareAndPrint() {
        val m = login()
        m.tap("New Sale")
        val s = next(m)
        waitFor { "Pool table" in s.texts() }
        s.tap("Generate tokens")
        assertEquals("Select at least one item.", toast())

        s.tap("+", 0); s.tap("+", 0); s.tap("+", 2)      // 2 x Pool table at 120, 1 x Tea at 15
        assertTrue("Rs. 255" in s.texts())
        s.tap("Generate tokens")
        waitFor { "✓  SALE DONE" in s.texts() }
        // ClubServer numbers tokens in one running sequence, so the tea line gets 0002 after the
        // pool line's 0001.
        assertTrue(s.texts().containsAll(listOf("Rs. 255   •   2 token(s)", "S1-POOL-0001", "S1-TEA-0002")))

        s.tap("Share tokens")
        val shared = started(s).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared.contains("S1-POOL-0001  |  Pool table  |  2 game  |  Rs. 240"))

        Prefs.printerIp = "127.0.0.1"; Prefs.printerPort = printer.port
        s.tap("Print tokens")
        waitFor { toast() == "Tokens sent to printer." && "S1-TEA-0002" in printer.text() }
        // The slip puts quantity and line amount together: 2 game at 120 each gives Rs. 240.
        assertTrue(printer.text().contains("TOKEN\nS1-POOL-0001\nPool table\n2 game   Rs. 240\n"))

        s.tap("New sale")
        assertTrue("Rs. 0" in s.texts())
    }
}
