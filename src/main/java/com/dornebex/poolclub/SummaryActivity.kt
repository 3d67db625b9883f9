/*
 * Builds the day's summary page from the server's summary reply, handed through async from
 * Api.get("summary"): a Sales card with the money total and the sale and token counts, then one
 * card per pass holder showing name, pass number and plan.
 */
package com.dornebex.poolclub

import android.os.Bundle

/** Today: the day's sales figures and the pass holders issued or redeemed today. */
class SummaryActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val top = root("Today")
        async({ Api.get("summary") }) { s ->
            top.addView(section("Sales"))
            top.addView(card().apply {
                addView(tv(Prefs.money(s.getDouble("total")), 34f, true, Brand.GOLD).centered())
                addView(tv("${s.getInt("sales")} sale(s)   •   ${s.getInt("tokens")} token(s)", 15f, true).centered())
            })
            top.addView(section("Pass holders"))
            val passes = s.getJSONArray("passes").objects()
            // With an empty list only this muted line is added, and the loop below adds no cards.
            if (passes.isEmpty()) top.addView(tv("No pass holders yet today.", 14f, false, Brand.MUTED))
            for (p in passes) top.addView(card().apply {
                addView(tv(p.getString("customer_name"), 17f, true, Brand.GOLD))
                addView(tv("${p.getString("code_display")}   •   ${p.getString("plan_name")}", 13f))
            })
        }
    }
}
