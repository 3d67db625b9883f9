/*
 * Screen for issuing a membership pass. It loads plans from the bootstrap call, shows them as
 * tappable cards, and collects customer details and a payment mode. It then posts everything to
 * pass/issue and swaps the form for a result panel with share, print and WhatsApp actions. The
 * fields plans, selected, planCards and ref are shared between these steps, and ref carries one
 * client reference across repeated submits.
 */
package com.dornebex.poolclub

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import org.json.JSONObject
import java.util.UUID

class IssuePassActivity : BaseActivity() {

    private lateinit var top: LinearLayout
    private lateinit var form: LinearLayout
    private lateinit var result: LinearLayout
    private lateinit var planBox: LinearLayout
    private lateinit var nameF: Field
    private lateinit var phoneF: Field
    private lateinit var startF: Field
    private lateinit var pay: Segmented
    /**
     * Filled from bootstrap. It stays empty until that call completes, so submit refuses to run
     * before then.
     */
    private var plans: List<JSONObject> = emptyList()
    /**
     * Index into both plans and planCards.
     */
    private var selected = 0
    /**
     * Client reference for the pending issue request. It is created lazily in submit and cleared
     * on success or when another plan is selected, so a submit repeated after a failure sends the
     * same ref.
     */
    private var ref: String? = null
    /**
     * Kept in the same order as plans, so a card's position equals its plan index.
     */
    private val planCards = mutableListOf<LinearLayout>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        top = root("Issue Pass")
        form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        result = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; visibility = View.GONE
        }
        // Both panels sit in top, and only one is visible at a time.
        top.addView(form); top.addView(result)
        planBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        nameF = field("Customer name", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        phoneF = field("Mobile number", InputType.TYPE_CLASS_PHONE)
        startF = field("Start date (YYYY-MM-DD)", InputType.TYPE_CLASS_TEXT)
        pay = Segmented(this, listOf("Cash", "UPI", "Card"))

        form.addView(section("Choose plan"))
        form.addView(planBox)
        form.addView(section("Customer"))
        form.addView(card().apply {
            addView(nameF.layout); addView(phoneF.layout); addView(startF.layout)
        })
        form.addView(section("Payment"))
        form.addView(pay.view)
        form.addView(goldBtn("Create pass") { submit() })

        // Also sets the start date to the server's "today", so the date field has a default the
        // user can edit.
        async({ Api.get("bootstrap") }) {
            Prefs.saveBoot(it)
            plans = it.getJSONArray("plans").objects()
            startF.value = it.getString("today")
            buildPlans()
            if (plans.isEmpty()) toast("No pass plans yet. Create them on the website first.")
        }
    }

    private fun buildPlans() {
        // Both lists are cleared together so the indexes stay aligned after a reload.
        planBox.removeAllViews(); planCards.clear()
        plans.forEachIndexed { i, p ->
            val card = card()
            card.addView(tv(p.getString("name"), 18f, true, Brand.GOLD))
            card.addView(tv("${Prefs.money(p.getDouble("price"))}   •   ${p.getInt("days")} days", 15f, true))
            val ben = p.getJSONArray("benefits")
            for (j in 0 until ben.length()) {
                val b = ben.getJSONObject(j)
                card.addView(tv("✓  ${Fmt.benefitLine(b)}", 13f, false, Brand.MUTED))
            }
            card.setOnClickListener { select(i) }
            planCards.add(card); planBox.addView(card)
        }
        if (plans.isNotEmpty()) select(0)
    }

    private fun select(i: Int) {
        // Choosing a plan counts as a new request, so any pending ref is dropped.
        selected = i; ref = null
        planCards.forEachIndexed { j, c ->
            c.background = if (j == i)
                gradShape(Brand.CARD_SELECTED_TOP, Brand.CARD_SELECTED_BOTTOM, 20, Brand.GOLD, 3)
            else
                gradShape(Brand.CARD_TOP, Brand.CARD_BOTTOM, 20, Brand.GOLD_DARK, 1)
        }
    }

    private fun submit() {
        // getOrNull covers an empty plan list. Only the name is required; phone and start date are
        // sent as typed.
        val plan = plans.getOrNull(selected) ?: return toast("Select a plan.")
        if (nameF.value.isEmpty()) return toast("Enter the customer name.")
        if (ref == null) ref = UUID.randomUUID().toString()
        val payload = JSONObject()
            .put("plan_id", plan.getInt("id"))
            .put("customer_name", nameF.value)
            .put("phone", phoneF.value)
            .put("start_date", startF.value)
            .put("payment_mode", pay.value.lowercase())
            .put("client_ref", ref)
        async({ Api.post("pass/issue", payload) }) {
            // Clearing ref here means the next pass gets a fresh reference.
            ref = null
            showResult(it.getJSONObject("pass"))
        }
    }

    private fun showResult(p: JSONObject) {
        result.removeAllViews()
        result.addView(tv("✓  PASS CREATED", 24f, true, Brand.OK).centered())
        result.addView(passCard(p, true))
        result.addView(goldBtn("Share  (WhatsApp / QuickShare)") {
            shareText("Share pass", Fmt.passText(p))
        })
        result.addView(ghostBtn("Print pass") {
            async({ Printer.send(Slips.pass(p)) }) { toast("Pass sent to printer.") }
        })
        if (p.optString("phone").isNotBlank()) {
            result.addView(ghostBtn("Send on WhatsApp to customer") {
                // Example: "(555) 010-1234" becomes "5550101234", which has 10 digits and so
                // becomes "915550101234". A 12-digit number is used as is.
                val num = p.getString("phone").filter { it.isDigit() }
                // Ten-digit numbers get the India country code
                val full = if (num.length == 10) "91$num" else num
                val uri = Uri.parse("https://wa.me/$full?text=" + Uri.encode(Fmt.passText(p)))
                // startActivity throws if nothing can open the link, and the user then sees a
                // toast.
                try { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                catch (e: Exception) { toast("Could not open WhatsApp.") }
            })
        }
        result.addView(ghostBtn("Issue another pass") {
            // The start date and the selected plan are kept, so several passes can be issued
            // quickly.
            nameF.value = ""; phoneF.value = ""
            result.visibility = View.GONE; form.visibility = View.VISIBLE
            scrollTop(top)
        })
        form.visibility = View.GONE; result.visibility = View.VISIBLE
        scrollTop(top)
    }
}
