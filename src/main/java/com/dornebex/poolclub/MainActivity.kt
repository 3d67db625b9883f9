/*
 * Home screen for a signed-in session. With no stored token it sends the user to login and stops.
 * Otherwise it builds a header line, a two-by-two grid of tiles that each open another screen, and
 * printer and logout buttons. On every resume it fetches bootstrap data, stores it through
 * Prefs.saveBoot and refreshes the header from the stored names. Logout clears the token and then
 * opens login with a cleared task, so this screen does not stay on the back stack.
 */
package com.dornebex.poolclub

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.RippleDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

class MainActivity : BaseActivity() {

    /**
     * Stays null until the layout is built, so onResume can tell whether onCreate got past the
     * token check.
     */
    private var info: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The return is needed because goLogin only calls finish, and without the return the rest
        // of onCreate would still build the layout.
        if (Prefs.token == null) {
            goLogin()
            return
        }
        root("", false).apply {
            addView(logo(210))
            info = pill(infoText()).also { addView(it) }

            addView(row(
                tile("🎱", "New Sale", "Generate tokens") { open(SaleActivity::class.java) },
                tile("🎫", "Issue Pass", "Monthly • Quarterly • Yearly") { open(IssuePassActivity::class.java) }
            ))
            addView(row(
                tile("✅", "Redeem Pass", "Free daily benefits") { open(RedeemActivity::class.java) },
                tile("📊", "Today", "Sales & pass holders") { open(SummaryActivity::class.java) }
            ))
            addView(ghostBtn("Printer setup") { open(PrinterActivity::class.java) })
            addView(ghostBtn("Logout") {
                popup("Logout", "Logout from this phone?",
                    listOf("Logout" to { goLogin() }, "Cancel" to {}))
            })
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs after onCreate took the login path; these checks skip the fetch then,
        // because there is no header to update.
        if (Prefs.token != null && info != null) {
            async({ Api.get("bootstrap") }) { r ->
                Prefs.saveBoot(r)
                // Re-reads Prefs rather than the response, so the header shows exactly what
                // saveBoot stored, defaults included.
                info?.text = infoText()
            }
        }
    }

    /**
     * Joins the non-blank store and staff names, so "Store A" and "Staff B" give "Store A   •
     * Staff B". If both are blank, the club name is shown instead.
     */
    private fun infoText(): String =
        listOf(Prefs.storeName, Prefs.staffName).filter { it.isNotBlank() }
            .joinToString("   •   ").ifEmpty { Prefs.clubName }

    /**
     * The two tiles share the row equally, because each has zero width and weight 1.
     */
    private fun row(a: LinearLayout, b: LinearLayout): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) }
        addView(a); addView(b)
    }

    private fun tile(emoji: String, label: String, sub: String, onClick: () -> Unit): LinearLayout =
        card().apply {
            gravity = Gravity.CENTER
            // A fixed 140 dp height keeps both tiles in a row the same size, whatever their text.
            layoutParams = LinearLayout.LayoutParams(0, dp(140), 1f).apply {
                setMargins(context.dp(6), context.dp(6), context.dp(6), context.dp(6))
            }
            addView(tv(emoji, 36f).centered())
            addView(tv(label.uppercase(), 15f, true, Brand.GOLD).centered())
            addView(tv(sub, 11f, false, Brand.MUTED).centered())
            isClickable = true
            // Color.WHITE and 0x33FFFFFF keeps the RGB channels and sets alpha to 0x33, which
            // gives a faint white ripple. The rounded shape limits the ripple to the card's
            // corners.
            foreground = RippleDrawable(
                ColorStateList.valueOf(Color.WHITE and 0x33FFFFFF), null,
                context.shape(Color.WHITE, 20)
            )
            setOnClickListener { onClick() }
        }

    private fun open(c: Class<*>) = startActivity(Intent(this, c))

    private fun goLogin() {
        // Clearing the token first means that if this screen is created again, onCreate goes
        // straight back to login.
        Prefs.token = null
        startActivity(Intent(this, LoginActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }
}
