package com.vq.vesta.util.extension

/** The first five digits of a DSK, the PIN that a user types to confirm a device. */
fun String.get5FirstDSKNumber() = take(5)

/** The DSK after its first five digits. */
fun String.getPartialDSKNumber() = drop(5)
