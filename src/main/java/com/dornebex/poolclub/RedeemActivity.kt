/*
 * Lets staff look up a pass, choose quantities of each benefit still available today, and redeem
 * them. find() queries pass/search and hands a single match, or the one picked in a dialog, to
 * show(), which rebuilds passBox and resets pass and sel. Steppers write quantities into sel;
 * redeem() posts pass and sel, then re-renders from the returned pass and fills tokenBox with the
 * issued tokens.
 */
package com.dornebex.poolclub

import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog

import org.json.JSONArray
import org.json.JSONObject

/**
 * Find a pass (by number or by customer name/phone), show what is left
 * for today, and redeem items, showing the issued tokens.
 */
class RedeemActivity : BaseActivity() {

    private lateinit var top: LinearLayout
    private lateinit var codeF: Field
    private lateinit var passBox: LinearLayout
    private lateinit var tokenBox: LinearLayout
    /**
     * Pass currently on screen; null until show() runs, so redeem() does nothing before a pass is
     * chosen.
     */
    private var pass: JSONObject? = null
    /**
     * Gets entries only from steppers. Entries of 0 are skipped by redeem(), and show() clears the
     * map so a previous pass's quantities are never sent.
     */
    private val sel = HashMap<Int, Int>()   // benefit_id -> quantity to redeem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        top = root("Redeem Pass")
        top.addView(tv("Type the pass number, or the customer's name / mobile number.", 14f, false, Brand.MUTED))
        codeF = field("Pass number", type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS).also { top.addView(it.layout) }
        top.addView(goldBtn("Find pass") { find() })
        passBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        top.addView(passBox)
        tokenBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        top.addView(tokenBox)
    }

    private fun find() {
        val q = codeF.value
        // Rejects short queries before any network call.
        if (q.length < 3) { toast("Type at least 3 characters."); return }
        async({ Api.get("pass/search", "q=" + Uri.encode(q)) }) {
            val found = it.getJSONArray("passes").objects()
            // Clears tokens on every search result, so they never appear beside a different pass.
            tokenBox.removeAllViews()
            if (found.isEmpty()) { passBox.removeAllViews(); toast("No pass found."); return@async }
            if (found.size == 1) return@async show(found[0])
            val labels = found.map { f ->
                "${f.getString("customer_name")}   ${f.optString("phone")}   ${f.getString("code_display")}" }
                .toTypedArray()
            AlertDialog.Builder(this)
                .setTitle("Select pass")
                .setItems(labels) { _, which -> show(found[which]) }
                .show()
        }
    }

    private fun show(p: JSONObject) {
        pass = p; sel.clear()
        passBox.removeAllViews()
        passBox.addView(passCard(p, false))

        val active = p.getString("status") == "active"
        val benefits = p.getJSONArray("benefits").objects()
        if (active) passBox.addView(section("Redeem today"))
        var shown = false
        for (b in benefits) {
            val left = b.getInt("remaining_today")
            val name = b.getString("item_name")
            // Inactive passes list no benefits; on an active pass, a benefit with nothing left
            // gets a greyed card instead of a stepper.
            if (!active || left <= 0) {
                if (active) passBox.addView(card().also {
                    it.addView(tv(name, 16f, true, Brand.MUTED))
                    it.addView(tv("Nothing left for today", 13f))
                })
                continue
            }
            shown = true
            val bid = b.getInt("id")
            passBox.addView(stepper(name, "Left today: $left   (${b.getInt("qty_per_day")} per day)", left) {
                // Each change overwrites the entry for this benefit id, so only the latest value
                // counts.
                sel[bid] = it
            })
        }
        // Appears only if at least one benefit got a stepper.
        if (active && shown) passBox.addView(goldBtn("Redeem") { redeem() })
        if (!active) passBox.addView(tv("This pass cannot be redeemed.", 15f, true, Brand.MUTED).centered())
    }

    private fun redeem() {
        val p = pass ?: return
        val items = JSONArray()
        // For example, sel {5:2, 7:0} sends only {"benefit_id":5,"qty":2}.
        for ((bid, qty) in sel) if (qty > 0) items.put(JSONObject().put("benefit_id", bid).put("qty", qty))
        if (items.length() == 0) { toast("Select what to redeem."); return }
        val body = JSONObject().put("code", p.getString("code")).put("items", items)
        async({ Api.post("pass/redeem", body) }) {
            val tokens = it.getJSONArray("tokens").objects()
            // Re-rendering refreshes the remaining counts and empties sel before the tokens are
            // drawn.
            show(it.getJSONObject("pass"))
            tokenBox.removeAllViews()
            tokenBox.addView(tv("✓  REDEEMED", 24f, true, Brand.OK).centered())
            tokens.forEach { t -> tokenBox.addView(ticket(t)) }
            tokenBox.addView(ghostBtn("Share tokens") { shareText("Share tokens", Fmt.tokensText(tokens)) })
            tokenBox.addView(ghostBtn("Print tokens") {
                // The toast runs only in the result callback of the async print call.
                async({ Printer.send(Slips.tokens(tokens)) }) { toast("Tokens sent to printer.") }
            })
        }
    }
}
