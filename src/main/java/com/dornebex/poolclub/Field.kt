/*
 * Wraps a Material text input; value reads the trimmed text, but its setter writes the given
 * string unchanged.
 */
package com.dornebex.poolclub

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/** TextInputLayout paired with its editor; [value] is the trimmed text. */
class Field(val layout: TextInputLayout, val edit: TextInputEditText) {
    var value: String
        get() = edit.text.toString().trim()
        set(v) { edit.setText(v) }
}
