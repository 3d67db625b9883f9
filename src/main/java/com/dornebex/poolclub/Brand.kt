/*
 * Holds the app's colors as ARGB ints, parsed once when Brand is first used, so all views can
 * share them.
 */
package com.dornebex.poolclub

import android.graphics.Color

/** Brand palette: maroon surfaces with gold accents. */
object Brand {
    // Gold family
    val GOLD = Color.parseColor("#F5BE45")
    val GOLD_LIGHT = Color.parseColor("#FFD978")
    /**
     * GOLD_DARK also draws the divider under screen titles in BaseActivity.
     */
    val GOLD_DARK = Color.parseColor("#D38E1C")
    val CREAM = Color.parseColor("#FFF1D0")
    val MUTED = Color.parseColor("#EBC27A")
    val ON_GOLD = Color.parseColor("#3A0505")

    // Card surfaces
    val CARD_TOP = Color.parseColor("#A11616")
    /**
     * TOP and BOTTOM come in pairs, with a separate pair for the selected card state.
     */
    val CARD_BOTTOM = Color.parseColor("#7C0E0E")
    val CARD_SELECTED_TOP = Color.parseColor("#C32525")
    val CARD_SELECTED_BOTTOM = Color.parseColor("#8F1313")

    // Status
    val OK = Color.parseColor("#7BE0A0")

    // Ink
    val INK = Color.parseColor("#4A0808")
    val INK_SOFT = Color.parseColor("#8A5A2A")
    val GREEN_INK = Color.parseColor("#0B5D2A")
    val RED_INK = Color.parseColor("#9E1111")
}
