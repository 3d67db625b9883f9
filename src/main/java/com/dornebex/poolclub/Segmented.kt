/*
 * Builds a row of equal-width tappable cells from options and tracks which one is chosen. Tapping
 * a cell calls select, which restyles every cell so that only the chosen one shows the gold fill
 * and the rest show an outline.
 */
package com.dornebex.poolclub

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/** Segmented picker (used for Cash / UPI / Card). Read [value] to get the selected option. */
class Segmented(private val ctx: Context, private val options: List<String>) {
    val view: LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = ctx.dp(8) }
    }
    
    private val cells = mutableListOf<TextView>()
    var index: Int = 0; private set

    val value: String get() = options[index]

    init {
        options.forEachIndexed { i, label ->
            val cell = ctx.tv(label.uppercase(), 14f, true).apply {
                gravity = Gravity.CENTER
                setPadding(0, ctx.dp(13), 0, ctx.dp(13))
                // Every cell but the last gets an 8dp end gap, so three options give two gaps;
                // zero width with weight 1 splits the row evenly.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginEnd = ctx.dp(if (i < options.size - 1) 8 else 0)
                }
                setOnClickListener { select(i) }
            }
            cells += cell
            view.addView(cell)
        }
        // The first option is selected by default; value reads options[index], so options must not
        // be empty.
        select(0)
    }

    fun select(i: Int) {
        index = i
        cells.forEachIndexed { idx, c ->
            if (idx == i) {
                c.background = ctx.gradShape(Brand.GOLD_LIGHT, Brand.GOLD_DARK, 14)
                c.setTextColor(Brand.ON_GOLD)
            } else {
                c.background = ctx.shape(Color.TRANSPARENT, 14, Brand.GOLD_DARK, 2)
                c.setTextColor(Brand.MUTED)
            }
        }
    }
}
