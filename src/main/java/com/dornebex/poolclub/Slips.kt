/*
 * Turns token, pass and test data into byte arrays for a thermal printer by chaining calls on an
 * Esc builder sized to Prefs.cols(). Every slip starts with the header extension and finishes with
 * the end extension. This keeps the club and store names, the rule line and the final feed or cut
 * the same across all slip kinds. Optional lines such as the store name, phone and footer print
 * only when non-blank.
 */
package com.dornebex.poolclub

import org.json.JSONObject

/** Thermal slip builders. */
object Slips {

    private fun Esc.header(): Esc {
        align(1).bold(true).line(Prefs.clubName).bold(false)
        if (Prefs.storeName.isNotBlank()) line(Prefs.storeName)
        return rule()
    }

    private fun Esc.end(): Esc {
        // The cut path and the no-cut path use different feed amounts; either way the builder is
        // returned for further chaining.
        if (Prefs.cut) feed(4).cut() else feed(5)
        return this
    }

    fun tokens(tokens: List<JSONObject>): ByteArray {
        val e = Esc(Prefs.cols()).init()
        // All tokens go into one buffer, each as a full slip with its own header and ending; an
        // empty list yields only the init output.
        for (t in tokens) {
            e.header()
            e.line("TOKEN")
            // Size and bold are reset right after the number so the following lines print at
            // normal size.
            e.size(2, 2).bold(true).line(t.getString("token_no")).size(1, 1).bold(false)
            e.bold(true).line(t.getString("item_name")).bold(false)
            val qtyLine = "${t.getInt("qty")} ${t.getString("unit_label")}"
            // Tokens whose source is "pass" print PASS in place of a price.
            if (t.optString("source") == "pass") e.line("$qtyLine  (PASS)")
            else e.line("$qtyLine   ${Prefs.money(t.getDouble("price"))}")
            e.rule()
            e.line(t.getString("time"))
            if (Prefs.footer.isNotBlank()) e.line(Prefs.footer)
            e.end()
        }
        return e.bytes()
    }

    fun pass(p: JSONObject): ByteArray {
        val e = Esc(Prefs.cols()).init()
        e.header()
        e.bold(true).line("MEMBERSHIP PASS").bold(false)
        e.line(p.getString("plan_name"))
        e.size(2, 2).bold(true).line(p.getString("code_display")).size(1, 1).bold(false)
        e.rule().align(0)
        e.line("Name : ${p.getString("customer_name")}")
        if (p.optString("phone").isNotBlank()) e.line("Phone: ${p.getString("phone")}")
        e.line("Valid: ${p.getString("start_display")}")
        e.line("   to: ${p.getString("end_display")}")
        e.line("Benefits:")
        val arr = p.getJSONArray("benefits")
        for (i in 0 until arr.length())
            e.line(" - ${Fmt.benefitLine(arr.getJSONObject(i))}")
        e.rule().align(1)
        e.line("Show this number at the counter")
        if (Prefs.footer.isNotBlank()) e.line(Prefs.footer)
        e.end()
        return e.bytes()
    }

    fun test(): ByteArray {
        val e = Esc(Prefs.cols()).init()
        e.header()
        e.line("PRINTER TEST OK")
        e.size(2, 2).bold(true).line("S1-POOL-0001").size(1, 1).bold(false)
        e.line("Width: ${Prefs.cols()} characters")
        e.rule().end()
        return e.bytes()
    }
}
