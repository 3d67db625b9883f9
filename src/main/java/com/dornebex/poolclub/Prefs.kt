/*
 * Keeps app settings in one private SharedPreferences file. Each property reads the file on every
 * get and writes it with apply on every set. init must run before any property is used, because sp
 * is lateinit and throws until it is assigned. saveBoot copies a bootstrap JSON response into the
 * club, store, staff, footer and currency values. money and cols format output from the stored
 * values.
 */
package com.dornebex.poolclub

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.util.Locale

/** App settings: server URL, session token, club info and printer configuration. */
object Prefs {
    private lateinit var sp: SharedPreferences
    /**
     * Using the application context keeps this object from holding on to an activity.
     */
    fun init(ctx: Context) { sp = ctx.applicationContext.getSharedPreferences("poolclub", Context.MODE_PRIVATE) }

    var server: String
        get() = sp.getString("server", "https://server.example") ?: "https://server.example"
        set(v) { sp.edit().putString("server", v).apply() }

    /**
     * Null means signed out. Assigning null removes the key, because putString with null acts as a
     * remove in SharedPreferences.
     */
    var token: String?
        get() = sp.getString("token", null)
        set(v) { sp.edit().putString("token", v).apply() }

    var clubName: String
        get() = sp.getString("club", "Pool Club") ?: "Pool Club"
        set(v) { sp.edit().putString("club", v).apply() }
    var storeName: String
        get() = sp.getString("store", "") ?: ""
        set(v) { sp.edit().putString("store", v).apply() }
    var staffName: String
        get() = sp.getString("staff", "") ?: ""
        set(v) { sp.edit().putString("staff", v).apply() }
    var footer: String
        get() = sp.getString("footer", "") ?: ""
        set(v) { sp.edit().putString("footer", v).apply() }
    var currency: String
        get() = sp.getString("currency", "Rs.") ?: "Rs."
        set(v) { sp.edit().putString("currency", v).apply() }

    // printer
    var printerIp: String
        get() = sp.getString("printer_ip", "") ?: ""
        set(v) { sp.edit().putString("printer_ip", v).apply() }
    var printerPort: Int
        get() = sp.getInt("printer_port", 9100)
        set(v) { sp.edit().putInt("printer_port", v).apply() }
    var paperMm: Int              // 58 or 80
        get() = sp.getInt("paper_mm", 58)
        set(v) { sp.edit().putInt("paper_mm", v).apply() }
    var cut: Boolean
        get() = sp.getBoolean("cut", false)
        set(v) { sp.edit().putBoolean("cut", v).apply() }

    /**
     * Gives the characters per receipt line: 48 for 80 mm paper and 32 for any other value,
     * including the default 58.
     */
    fun cols(): Int = if (paperMm == 80) 48 else 32

    /**
     * Missing keys fall back to the same defaults the getters use, and a missing store or staff
     * object blanks that name. The token is replaced only when the response carries one, so a
     * response without it keeps the current session.
     */
    fun saveBoot(j: JSONObject) {
        clubName = j.optString("club_name", "Pool Club")
        footer = j.optString("footer", "")
        currency = j.optString("currency", "Rs.")
        storeName = j.optJSONObject("store")?.optString("name", "") ?: ""
        staffName = j.optJSONObject("staff")?.optString("name", "") ?: ""
        if (j.has("token")) token = j.getString("token")
    }

    fun money(d: Double): String {
        // Whole amounts drop the decimals and others get two, so 150.0 gives "Rs. 150" and 12.5
        // gives "Rs. 12.50". Locale.US keeps a dot as the separator.
        val s = if (d % 1.0 == 0.0) d.toLong().toString() else String.format(Locale.US, "%.2f", d)
        return "$currency $s"
    }
}
