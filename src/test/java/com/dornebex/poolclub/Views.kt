package com.dornebex.poolclub

import android.view.View
import android.view.ViewGroup

/** This view and every view under it, in layout order. */
fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

inline fun <reified V : View> View.all(): List<V> = tree().filterIsInstance<V>()
