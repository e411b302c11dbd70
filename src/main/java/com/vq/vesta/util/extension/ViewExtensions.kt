package com.vq.vesta.util.extension

import android.os.SystemClock
import android.view.View

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

val View.isVisible: Boolean
    get() = visibility == View.VISIBLE

fun View.enable() {
    isEnabled = true
}

fun View.disable() {
    isEnabled = false
}

/** A click listener that ignores a second click within a second, so a request is sent once. */
fun View.setOnSafeClickListener(onClick: (View) -> Unit) {
    var lastClick = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (lastClick == 0L || now - lastClick >= 1000) {
            lastClick = now
            onClick(it)
        }
    }
}
