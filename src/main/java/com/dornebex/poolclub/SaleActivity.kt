/*
 * Runs the counter sale screen. On start it fetches the bootstrap data, shows one quantity stepper
 * per item and keeps a running total as quantities change. Quantities live in qty, keyed by item
 * id, and every change also clears ref so that a changed selection gets a new client reference.
 * Submitting posts only the items with a positive quantity, plus the chosen payment mode. It then
 * swaps the form for a result panel listing the returned tokens, whose "New sale" button rebuilds
 * the form from the same item list.
 */
package com.dornebex.poolclub

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** New sale: item steppers -> payment -> result with tokens and share. */
class SaleActivity : BaseActivity() {

    private lateinit var top: LinearLayout
    private lateinit var form: LinearLayout
    private lateinit var list: LinearLayout
    private lateinit var pay: Segmented
    private lateinit var totalView: TextView
    private lateinit var result: LinearLayout

    /**
     * Item objects from the bootstrap response; each one is read for id, name, price and
     * unit_label.
     */
    private var items: List<JSONObject> = emptyList()
    /**
     * Selected quantity per item id; an id with no entry counts as zero, both in the total and
     * when submitting.
     */
    private val qty = HashMap<Int, Int>()
    private var ref: String? = null   // client reference, reset when the selection changes or a sale completes

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        top = root("New Sale")

        form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        result = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        top.addView(form); top.addView(result)

        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        form.addView(list)

        val totalCard = card()
        totalCard.addView(tv("TOTAL", 12f, true, Brand.MUTED).centered())
        totalView = tv("0", 34f, true, Brand.GOLD).centered()
        totalCard.addView(totalView)
        form.addView(totalCard)

        form.addView(section("Payment"))
        pay = Segmented(this, listOf("Cash", "UPI", "Card"))
        form.addView(pay.view)
        form.addView(goldBtn("Generate tokens") { submit() })

        async({ Api.get("bootstrap") }) { r ->
            Prefs.saveBoot(r)
            items = r.getJSONArray("items").objects()
            build()
            if (items.isEmpty()) toast("No items yet. Add items on the website first.")
        }
    }

    private fun build() {
        list.removeAllViews()
        // Starting over drops all quantities and the reference, so the rebuilt steppers and the
        // total begin from zero.
        qty.clear(); ref = null
        for (item in items) {
            val id = item.getInt("id")
            val sub = Prefs.money(item.getDouble("price")) + " per " + item.getString("unit_label")
            list.addView(stepper(item.getString("name"), sub, 50) { n ->
                qty[id] = n; ref = null; recalc()
            })
        }
        recalc()
    }

    private fun recalc() {
        var total = 0.0
        for (item in items) {
            // Example: price 40.0 with qty 3, plus price 25.0 with qty 2, gives 120.0 + 50.0 =
            // 170.0.
            total += item.getDouble("price") * (qty[item.getInt("id")] ?: 0)
        }
        totalView.text = Prefs.money(total)
    }

    private fun submit() {
        val chosen = JSONArray()
        for (item in items) {
            val q = qty[item.getInt("id")] ?: 0
            if (q > 0) chosen.put(JSONObject().put("item_id", item.getInt("id")).put("qty", q))
        }
        if (chosen.length() == 0) { toast("Select at least one item."); return }
        // A reference is created only when none is held, so submitting an unchanged selection
        // again, after a request that never reached the success callback, sends the same
        // client_ref.
        if (ref == null) ref = UUID.randomUUID().toString()

        val body = JSONObject().put("items", chosen)
            .put("payment_mode", pay.value.lowercase()).put("client_ref", ref)
        async({ Api.post("sale", body) }) { r ->
            ref = null   // completed; fresh reference for the next sale
            showResult(r.getDouble("total"), r.getJSONArray("tokens").objects())
        }
    }

    private fun showResult(total: Double, tokens: List<JSONObject>) {
        result.removeAllViews()
        result.addView(tv("✓  SALE DONE", 24f, true, Brand.OK).centered())
        result.addView(tv(Prefs.money(total) + "   •   " + tokens.size + " token(s)", 15f, true).centered())

        for (t in tokens) result.addView(ticket(t))

        result.addView(ghostBtn("Share tokens") { shareText("Share tokens", Fmt.tokensText(tokens)) })
        result.addView(ghostBtn("Print tokens") {
            async({ Printer.send(Slips.tokens(tokens)) }) { toast("Tokens sent to printer.") }
        })
        result.addView(goldBtn("New sale") {
            result.visibility = View.GONE
            form.visibility = View.VISIBLE
            build()
            scrollTop(top)
        })
        // The form is hidden only after the result panel is fully built; then the page is scrolled
        // back to the top so the outcome is in view.
        form.visibility = View.GONE
        result.visibility = View.VISIBLE
        scrollTop(top)
    }
}
