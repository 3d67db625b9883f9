package com.dornebex.poolclub

import android.widget.Button
import android.widget.ImageView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun appStartsOnTheLoginForm() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val root = a.window.decorView
        assertEquals(listOf("Username", "Password", "Website address"),
            root.all<TextInputLayout>().map { it.hint.toString() })
        assertTrue(root.all<ImageView>().isNotEmpty())
        assertEquals(listOf("LOGIN"), root.all<Button>().map { it.text.toString() })
    }
}
