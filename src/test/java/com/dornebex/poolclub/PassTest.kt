/*
 * Checks the pass flows against ClubServer. They cover issuing a pass and sharing, sending and
 * printing it, searching by name and redeeming within the day's limit, and the Today summary. The
 * helper issue posts straight to the API to set up passes without the form.
 */
package com.dornebex.poolclub

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class PassTest : AppTest() {
    /**
     * Always plan 1 paid in cash; the customer name doubles as client_ref, so ClubServer returns
     * the first pass again for a repeated name.
     */
    private fun issue(name: String, phone: String, start: LocalDate = LocalDate.now()) =
        Api.post("pass/issue", JSONObject().put("plan_id", 1).put("customer_name", name).put("phone", phone)
            .put("start_date", start.toString()).put("payment_mode", "cash").put("client_ref", name))

    @Test
    fun issuingAPassShowsItsCardToShareSendAndPrint() {
        val m = login()
        m.tap("Issue Pass")
        val a = next(m)
        waitFor { "Yearly" in a.texts() }
        a.tap("Create pass")
        assertEquals("Enter the customer name.", toast())

        a.tap("Yearly")
        a.type("Customer name", "Asha Rao"); a.type("Mobile number", "98765 43210")
        a.tap("Create pass")
        waitFor { "✓  PASS CREATED" in a.texts() }
        assertTrue(a.texts().containsAll(listOf("PC-0001", "Asha Rao", "Yearly", "●  ACTIVE")))

        a.tap("Share  (WhatsApp / QuickShare)")
        val shared = started(a).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared.contains("Pass No: *PC-0001*"))
        a.tap("Send on WhatsApp to customer")
        val wa = started(a).data!!
        // The number typed as "98765 43210" becomes 919876543210 in the wa.me link, and the link's
        // text is the very message that was shared.
        assertEquals("https://wa.me/919876543210", wa.toString().substringBefore("?"))
        assertEquals(shared, wa.getQueryParameter("text"))

        Prefs.printerIp = "127.0.0.1"; Prefs.printerPort = printer.port
        a.tap("Print pass")
        // The printer stub reads each connection on its own thread, so its text is awaited
        // together with the toast.
        waitFor { toast() == "Pass sent to printer." && "Show this number" in printer.text() }
        assertTrue(printer.text().contains("MEMBERSHIP PASS\nYearly\nPC-0001\n"))

        a.tap("Issue another pass")
        a.type("Customer name", "Vikram")
        a.tap("Create pass")
        waitFor { "PC-0002" in a.texts() }
        assertTrue("Yearly" in a.texts())
    }

    @Test
    fun redeemingAPassGivesTokensAndLowersWhatIsLeft() {
        val m = login()
        // Passes are numbered in issue order: Asha Rao PC0001, Asha Menon PC0002 and Vikram
        // PC0003. Vikram's pass starts three days ahead, so it is not active today.
        issue("Asha Rao", "9876543210"); issue("Asha Menon", "9123456780")
        issue("Vikram", "9000000001", LocalDate.now().plusDays(3))
        m.tap("Redeem Pass")
        val r = next(m)
        // Two characters are refused at once; the toast is read without waiting.
        r.type("Pass number", "As")
        r.tap("Find pass")
        assertEquals("Type at least 3 characters.", toast())

        r.type("Pass number", "asha")
        r.tap("Find pass")
        waitFor { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        waitFor { "PC-0002" in r.texts() }
        assertTrue("Left today: 2   (2 per day)" in r.texts())
        // The first + is pressed three times but stops at 2, the day's limit shown, so 2 games are
        // redeemed.
        r.tap("+", 0); r.tap("+", 0); r.tap("+", 0)
        r.tap("Redeem")
        waitFor { "✓  REDEEMED" in r.texts() }
        assertTrue(r.texts().containsAll(listOf("S1-POOL-0001", "2 game   •   FREE (PASS)", "Nothing left for today")))

        r.type("Pass number", "PC-0003")
        r.tap("Find pass")
        // PC-0003 is found, but it has not started yet, so the screen marks it as not redeemable.
        waitFor { "This pass cannot be redeemed." in r.texts() }
    }

    @Test
    fun todayShowsTheDaysSalesAndPassHolders() {
        val m = login()
        m.tap("Today")
        val empty = next(m)
        waitFor { "No pass holders yet today." in empty.texts() }

        // Four of item 3 make the one sale, the one token and the Rs. 60 checked below.
        Api.post("sale", JSONObject().put("items", JSONArray().put(JSONObject().put("item_id", 3).put("qty", 4)))
            .put("payment_mode", "cash").put("client_ref", "t1"))
        // Starting two days back keeps the pass active today, so the redemption below is allowed;
        // it is sent as "PC0001" without the dash.
        issue("Asha Rao", "9876543210", LocalDate.now().minusDays(2))
        Api.post("pass/redeem", JSONObject().put("code", "PC0001")
            .put("items", JSONArray().put(JSONObject().put("benefit_id", 12).put("qty", 1))))
        // A fresh Today screen is opened, because the first one loaded before these calls.
        m.tap("Today")
        val t = next(m)
        waitFor { "Asha Rao" in t.texts() }
        assertTrue(t.texts().containsAll(listOf("Rs. 60", "1 sale(s)   •   1 token(s)", "PC-0001   •   Monthly")))
    }
}
