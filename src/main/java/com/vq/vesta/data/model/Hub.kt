/*
 * The user's hub; its hashed serial number addresses it in API paths.
 */
package com.vq.vesta.data.model

data class Hub(val hashSerialNumber: String = "", val name: String? = null)
