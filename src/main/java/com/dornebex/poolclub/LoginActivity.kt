/*
 * Login screen. When a token is already stored, it goes straight to MainActivity. Otherwise it
 * takes the server address, username and password, normalises the address, stores it and clears
 * the old token. It then logs in, saves the returned bootstrap data and opens MainActivity.
 */
package com.dornebex.poolclub

import android.content.Intent
import android.os.Bundle
import android.text.InputType

class LoginActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // finish removes this screen, so Back from MainActivity does not return here.
        if (Prefs.token != null) { startActivity(Intent(this, MainActivity::class.java)); finish(); return }

        val top = root("", false)
        top.addView(logo(260))

        val server = field("Website address",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI, Prefs.server)
        val user = field("Username",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
        val pass = field("Password",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)

        val card = card()
        card.addView(tv("STORE LOGIN", 15f, true, Brand.GOLD).centered())
        card.addView(user.layout); card.addView(pass.layout); card.addView(server.layout)
        top.addView(card)
        top.addView(goldBtn("Login") {
            var srv = server.value.trim().trimEnd('/')
            if (srv.isEmpty() || user.value.isEmpty() || pass.value.isEmpty())
                return@goldBtn toast("Fill in all three boxes.")
            if (!srv.startsWith("http://") && !srv.startsWith("https://")) srv = "https://$srv"
            // The address is stored and the old token dropped before the call. A failed login
            // therefore still leaves the new address saved and no token.
            Prefs.server = srv; Prefs.token = null
            async({ Api.login(user.value, pass.value) }) {
                Prefs.saveBoot(it)
                // On success, finish again keeps Login out of the back stack.
                startActivity(Intent(this, MainActivity::class.java)); finish()
            }
        })
        top.addView(tv("BILLIARDS & GAMES ZONE", 11f, true, Brand.MUTED).centered())
    }
}
