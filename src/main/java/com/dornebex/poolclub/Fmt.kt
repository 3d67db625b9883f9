/*
 * Builds the plain-text messages that are shared for a membership pass and for a list of tokens,
 * reading fields from server JSON objects and club and store names from Prefs. passText calls
 * benefitLine once for each benefit, and IssuePassActivity also calls benefitLine for its plan
 * cards.
 */
package com.dornebex.poolclub

import org.json.JSONObject

/** Pure text formatting for shared pass and token messages. */
object Fmt {

    /**
     * Example: qty_per_day 2, item_name "Tea", total_limit 10 gives "2 x Tea per day (max 10 in
     * total)". A missing or zero total_limit leaves out the suffix, because optInt returns 0.
     */
    fun benefitLine(b: JSONObject): String {
        var s = "${b.getInt("qty_per_day")} x ${b.getString("item_name")} per day"
        if (b.optInt("total_limit") > 0) s += " (max ${b.getInt("total_limit")} in total)"
        return s
    }

    /**
     * Each field is read with getString or getJSONArray, so a pass object without one of these
     * keys throws a JSONException.
     */
    fun passText(p: JSONObject): String {
        val sb = StringBuilder()
        sb.append("*${Prefs.clubName} - Membership Pass*\n")
        sb.append("Pass No: *${p.getString("code_display")}*\n")
        sb.append("Name: ${p.getString("customer_name")}\n")
        sb.append("Plan: ${p.getString("plan_name")}\n")
        sb.append("Valid: ${p.getString("start_display")} to ${p.getString("end_display")}\n")
        sb.append("Benefits:\n")
        val benefits = p.getJSONArray("benefits")
        for (i in 0 until benefits.length()) {
            val b = benefits.getJSONObject(i)
            sb.append(" - ${benefitLine(b)}\n")
        }
        sb.append("Show this number at the counter to redeem.")
        return sb.toString()
    }

    fun tokensText(tokens: List<JSONObject>): String {
        val sb = StringBuilder()
        sb.append("*${Prefs.clubName}*")
        if (Prefs.storeName.isNotBlank()) sb.append(" - ${Prefs.storeName}")
        sb.append("\n")
        for (t in tokens) {
            sb.append("${t.getString("token_no")}  |  ${t.getString("item_name")}  |  " +
                    "${t.getInt("qty")} ${t.getString("unit_label")}")
            // Tokens whose source is "pass" show PASS, and their price is never read. Every other
            // token must carry a numeric price.
            sb.append(if (t.optString("source") == "pass") "  |  PASS"
                      else "  |  ${Prefs.money(t.getDouble("price"))}")
            sb.append("\n")
        }
        // The time footer comes only from the first token. An empty list gives just the header
        // line.
        if (tokens.isNotEmpty()) sb.append(tokens[0].getString("time"))
        return sb.toString()
    }
}
