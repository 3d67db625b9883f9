/*
 * Builds the app's view widgets in code, as Context and TextView extensions that return
 * ready-styled views with layout params for a LinearLayout parent. Small drawable helpers (dp,
 * shape, gradShape, rippled) are composed by the larger builders: tv feeds section, pill and the
 * cards, shape and gradShape give every background, and rippled wraps tappable ones. The later
 * builders (ticket and passCard) read fields from a JSONObject and the Prefs values, so the needed
 * keys must be present before they are called. stepper keeps its count in a local variable
 * captured by its two button listeners.
 */
package com.dornebex.poolclub

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps each index from 0 to length()-1 through getJSONObject, so an empty array gives an empty
 * list and any element that is not an object makes org.json throw a JSONException.
 */
fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).map { getJSONObject(it) }

// ---------- UI helpers: dark surfaces + gold accent ----------

fun Context.dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

/**
 * The stroke is applied only when strokeDp > 0, so the default strokeColor of 0 is ignored unless
 * a width is given.
 */
fun Context.shape(fill: Int, radiusDp: Int, strokeColor: Int = 0, strokeDp: Int = 0): GradientDrawable =
    GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        // Radius goes through dp, which truncates: 20 dp at density 2.75 gives 55 px, and 3 dp at
        // density 1.5 gives 4 px, not 4.5.
        cornerRadius = dp(radiusDp).toFloat()
        setColor(fill)
        if (strokeDp > 0) setStroke(dp(strokeDp), strokeColor)
    }

/** Gradient-filled rounded rectangle (for gold buttons / cards). */
fun Context.gradShape(top: Int, bottom: Int, radiusDp: Int, strokeColor: Int = 0, strokeDp: Int = 0): GradientDrawable =
    GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(top, bottom)).apply {
        // No setColor here because the two gradient colours were already passed to the constructor
        // and fill top to bottom.
        shape = GradientDrawable.RECTANGLE
        cornerRadius = dp(radiusDp).toFloat()
        if (strokeDp > 0) setStroke(dp(strokeDp), strokeColor)
    }

/** Ripple overlay so every tappable surface gives press feedback. */
fun Context.rippled(content: Drawable, radiusDp: Int): Drawable =
    RippleDrawable(ColorStateList.valueOf(0x44FFFFFF), content, shape(Color.WHITE, radiusDp))

fun Context.tv(s: String, size: Float = 16f, bold: Boolean = false, color: Int = Brand.CREAM): TextView =
    TextView(this).apply {
        text = s; textSize = size; setTextColor(color)
        // Passing the current typeface keeps the font family and only adds bold.
        if (bold) setTypeface(typeface, Typeface.BOLD)
        // Only vertical padding is added, so horizontal alignment stays with the parent.
        setPadding(0, dp(3), 0, dp(3))
    }

/** Offers [text] to other apps (WhatsApp, Quick Share, ...) through a chooser titled [title]. */
fun Context.shareText(title: String, text: String) =
    startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, text), title))

/** Centre a TextView's content (for tickets, pass cards). */
fun TextView.centered(): TextView = apply { gravity = Gravity.CENTER }

/** Small uppercase section caption. */
fun Context.section(s: String): TextView = tv(s.uppercase(), 12f, true, Brand.MUTED).apply {
    // Letter spacing is in ems, so it scales with the 12 sp caption text.
    letterSpacing = 0.14f
    setPadding(dp(4), dp(18), 0, dp(2))
}

/** Rounded, gold-bordered card that groups a set of inputs / info. */
fun Context.card(): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(dp(16), dp(14), dp(16), dp(14))
    // The labelled receiver is needed because inside apply the receiver is the LinearLayout, which
    // is not a Context.
    background = this@card.gradShape(Brand.CARD_TOP, Brand.CARD_BOTTOM, 20, Brand.GOLD_DARK, 1)
    elevation = dp(4).toFloat()
    // These params only take effect when the card is added to a LinearLayout; the 12 dp top margin
    // spaces stacked cards apart.
    layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) }
}

/** Gold gradient pill — the app's primary action button. */
fun Context.goldBtn(label: String, onClick: () -> Unit): Button = Button(this).apply {
    text = label.uppercase()
    textSize = 16f
    setTypeface(typeface, Typeface.BOLD)
    setTextColor(Brand.ON_GOLD)
    letterSpacing = 0.06f
    // Clearing the state list animator removes the platform button's press elevation change, so
    // the pill stays flat and only the ripple shows feedback.
    stateListAnimator = null
    // Both the TextView minimum and the View minimum are set, so neither can keep the button below
    // 54 dp.
    minHeight = dp(54)
    minimumHeight = dp(54)
    // The ripple mask and the gradient use the same 28 dp radius, so the press highlight is
    // clipped to the same rounded pill.
    background = this@goldBtn.rippled(
        this@goldBtn.gradShape(Brand.GOLD_LIGHT, Brand.GOLD_DARK, 28), 28)
    setOnClickListener { onClick() }
    layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(14) }
}

/** Primary action — a gold pill button. */
fun Context.btn(label: String, onClick: () -> Unit): Button = goldBtn(label, onClick)

/**
 * Uses the platform simple spinner layouts; items appear in list order, and an empty list gives a
 * spinner with nothing to choose.
 */
fun Context.spinner(items: List<String>): Spinner = Spinner(this).apply {
    adapter = ArrayAdapter(this@spinner, android.R.layout.simple_spinner_item, items).apply {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }
    layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) }
}

/** Outlined secondary action. */
fun Context.ghostBtn(label: String, onClick: () -> Unit): Button = Button(this).apply {
    text = label.uppercase()
    textSize = 14f
    setTypeface(typeface, Typeface.BOLD)
    setTextColor(Brand.GOLD)
    letterSpacing = 0.05f
    stateListAnimator = null
    minHeight = dp(48)
    minimumHeight = dp(48)
    // A transparent fill, so only the 2 dp gold border and the ripple are drawn.
    background = this@ghostBtn.rippled(this@ghostBtn.shape(Color.TRANSPARENT, 28, Brand.GOLD_DARK, 2), 28)
    setOnClickListener { onClick() }
    layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) }
}

/** Small gold capsule label, centred. */
fun Context.pill(s: String): TextView = tv(s, 13f, true, Brand.GOLD).apply {
    // Gravity centres the text inside the capsule, while the layout param gravity below centres
    // the capsule in its vertical parent.
    gravity = Gravity.CENTER
    setPadding(dp(18), dp(7), dp(18), dp(7))
    background = this@pill.shape(0x33000000, 20, Brand.GOLD_DARK, 1)
    layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        topMargin = dp(4)
    }
}

/** Pool Club logo mark, sized in dp and centred. */
fun Context.logo(sizeDp: Int): ImageView = ImageView(this).apply {
    setImageResource(R.drawable.pool_logo)
    scaleType = ImageView.ScaleType.FIT_CENTER
    // The content description lets screen readers announce the image.
    contentDescription = "Pool Club"
    layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)).apply {
        gravity = Gravity.CENTER_HORIZONTAL
    }
}

/** Material outlined field, gold-highlighted. hint = label, value = prefill. */
fun Context.field(hint: String, type: Int = android.text.InputType.TYPE_CLASS_TEXT,
                  value: String = ""): Field {
    // The three-argument constructor with the outlined style attribute is what gives the box its
    // outline; the corner radii and colours are then set on top.
    val layout = TextInputLayout(this, null, com.google.android.material.R.attr.textInputOutlinedStyle).apply {
        this.hint = hint
        val r = dp(14).toFloat()
        setBoxCornerRadii(r, r, r, r)
        setBoxStrokeColor(Brand.GOLD)
        setDefaultHintTextColor(ColorStateList.valueOf(Brand.MUTED))
        setHintTextColor(ColorStateList.valueOf(Brand.GOLD))
    }
    // The edit text is built from the layout's context so it picks up the theming the layout was
    // created with.
    val edit = TextInputEditText(layout.context).apply {
        inputType = type
        setText(value)
        setTextColor(Brand.CREAM)
    }
    // Adding the edit text to the TextInputLayout is what links the hint and outline to it; it
    // must be a child before the pair is used.
    layout.addView(edit, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT))
    layout.layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) }
    // The caller adds the layout to the view tree and reads or writes text through the edit text,
    // both held in the returned Field.
    return Field(layout, edit)
}

/** Round gold −/+ button for the steppers. */
fun Context.circleBtn(sym: String, onClick: () -> Unit): TextView = TextView(this).apply {
    text = sym
    textSize = 24f
    setTypeface(typeface, Typeface.BOLD)
    gravity = Gravity.CENTER
    setTextColor(Brand.ON_GOLD)
    // An oval gradient on a fixed square view gives a round button face.
    val face = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(Brand.GOLD_LIGHT, Brand.GOLD_DARK)).apply { shape = GradientDrawable.OVAL }
    // The white oval mask limits the ripple to the circle instead of the square bounds.
    val mask = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.WHITE) }
    background = RippleDrawable(ColorStateList.valueOf(0x44FFFFFF), face, mask)
    // A fixed 44 by 44 dp size keeps the oval a true circle.
    layoutParams = LinearLayout.LayoutParams(dp(44), dp(44))
    setOnClickListener { onClick() }
}

/** Touch-friendly quantity stepper: [card] “name” / info  [−] count [+].
 *  The count is kept within 0..max and reported through onChange. */
fun Context.stepper(title: String, sub: String, max: Int, onChange: (Int) -> Unit): LinearLayout {
    // The count lives only in this captured variable and starts at 0; onChange is not called for
    // the starting value, and max must be at least 0 or coerceIn throws.
    var qty = 0
    // Reuses the card styling but turns it horizontal so text, buttons and count sit in one row.
    val box = card().apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }
    val left = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(tv(title, 17f, true, Brand.GOLD))
        addView(tv(sub, 13f))
    }
    // The minimum width keeps the buttons from shifting as the count grows from one digit to two.
    val count = tv("0", 22f, true).apply { centered(); minWidth = dp(40) }
    // Zero width with weight 1 lets the text column take all leftover space, pushing the controls
    // to the right edge.
    box.addView(left, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    box.addView(circleBtn("\u2212") {
        // Clamped to 0..max: with max 3, four presses of plus give 1, 2, 3, 3, and onChange still
        // fires on the press that changes nothing.
        qty = (qty - 1).coerceIn(0, max)
        count.text = qty.toString()
        // The count turns gold whenever it is above zero and back to cream at zero.
        count.setTextColor(if (qty > 0) Brand.GOLD else Brand.CREAM)
        onChange(qty)
    })
    box.addView(count)
    box.addView(circleBtn("+") {
        qty = (qty + 1).coerceIn(0, max)
        count.text = qty.toString()
        count.setTextColor(if (qty > 0) Brand.GOLD else Brand.CREAM)
        onChange(qty)
    })
    return box
}

/**
 * A LINE shape draws a 2 dp stroke in 6 dp dashes with 4 dp gaps; the view is also 2 dp tall so
 * the line fits.
 */
private fun Context.dashed(): View = View(this).apply {
    background = GradientDrawable().apply {
        shape = GradientDrawable.LINE
        setStroke(dp(2), Brand.INK_SOFT, dp(6).toFloat(), dp(4).toFloat())
    }
    layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, dp(2)).apply {
        topMargin = dp(8); bottomMargin = dp(8)
    }
}

/** Receipt-style ticket card. */
fun Context.ticket(t: JSONObject): LinearLayout =
    LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(16), dp(14), dp(16), dp(14))
        // Cream fill with a 3 dp gold border, so the ticket reads as a paper slip against the dark
        // cards.
        background = this@ticket.shape(Brand.CREAM, 18, Brand.GOLD, 3)
        elevation = dp(4).toFloat()
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) }

        addView(tv(Prefs.clubName.uppercase(), 12f, true, Brand.INK).centered().apply { letterSpacing = 0.18f })
        // The store name line is added only when it is not blank, so the layout closes up when it
        // is empty.
        if (Prefs.storeName.isNotBlank())
            addView(tv(Prefs.storeName, 12f, false, Brand.INK_SOFT).centered())
        addView(dashed())
        addView(tv("TOKEN", 11f, true, Brand.INK_SOFT).centered())
        // getString throws when token_no is missing, so the ticket JSON must carry every key read
        // here except source.
        addView(tv(t.getString("token_no"), 32f, true, Brand.INK).centered().apply {
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        })
        addView(tv(t.getString("item_name"), 18f, true, Brand.INK).centered())
        // For example qty 2 and unit_label "cups" give "2 cups".
        val qty = t.getInt("qty").toString() + " " + t.getString("unit_label")
        // optString returns an empty string when source is missing, so only "pass" skips the
        // price; every other ticket must have a numeric price for getDouble.
        val detail = if (t.optString("source") == "pass") "$qty   \u2022   FREE (PASS)"
        else "$qty   \u2022   " + Prefs.money(t.getDouble("price"))
        addView(tv(detail, 15f, false, Brand.INK).centered())
        addView(dashed())
        // The time string is shown exactly as supplied, with no parsing.
        addView(tv(t.getString("time"), 12f, false, Brand.INK_SOFT).centered())
        if (Prefs.footer.isNotBlank())
            addView(tv(Prefs.footer, 12f, false, Brand.INK_SOFT).centered())
    }

/** Gold membership card: big code, plan + validity, status chip, optional benefits. */
fun Context.passCard(p: JSONObject, showBenefits: Boolean): LinearLayout =
    LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(18), dp(16), dp(18), dp(16))
        // Gradient gold with no stroke, so the pass stands out from the outlined cards.
        background = this@passCard.gradShape(Brand.GOLD_LIGHT, Brand.GOLD_DARK, 22)
        elevation = dp(6).toFloat()
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) }

        addView(tv(Prefs.clubName.uppercase() + "  \u2022  MEMBERSHIP PASS", 12f, true, Brand.INK)
            .centered().apply { letterSpacing = 0.12f })
        addView(tv(p.getString("code_display"), 34f, true, Brand.INK).centered().apply {
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        })
        addView(tv(p.getString("customer_name"), 20f, true, Brand.INK).centered())
        addView(tv(p.getString("plan_name"), 15f, true, Brand.INK).centered())
        addView(tv(p.getString("start_display") + "  to  " + p.getString("end_display"),
            13f, false, Brand.INK).centered())

        // Only the exact string "active" gets the green chip; any other status, including
        // differently cased text, is shown in red.
        val active = p.getString("status") == "active"
        addView(tv("\u25cf  " + p.getString("status_label").uppercase(), 13f, true,
            if (active) Brand.GREEN_INK else Brand.RED_INK).centered().apply {
            setPadding(dp(14), dp(5), dp(14), dp(5))
            background = this@passCard.shape(0x66FFFFFF, 14)
            // WRAP_CONTENT width makes the chip hug its label, and the param gravity centres it
            // under the dates.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = dp(8)
            }
        })

        // benefits is read only when showBenefits is true, so the key may be absent otherwise;
        // when read, every entry must be an object.
        if (showBenefits) {
            val b = p.getJSONArray("benefits")
            for (i in 0 until b.length())
                // Each benefit gets its own check-marked line in array order, with the text built
                // by Fmt.benefitLine.
                addView(tv("\u2713  " + Fmt.benefitLine(b.getJSONObject(i)), 13f, false, Brand.INK))
        }
    }
