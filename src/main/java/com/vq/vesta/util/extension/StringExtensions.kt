package com.vq.vesta.util.extension

import java.util.Locale

/** The number with [digits] digits after the point, e.g. 52.370216. */
fun Double.toNDigitsFormat(digits: Int): String = String.format(Locale.US, "%.${digits}f", this)

/** The first five digits of a DSK, the PIN that a user types to confirm a device. */
fun String.get5FirstDSKNumber() = take(5)

/** The DSK after its first five digits. */
fun String.getPartialDSKNumber() = drop(5)
