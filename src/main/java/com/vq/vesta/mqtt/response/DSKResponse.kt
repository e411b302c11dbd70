package com.vq.vesta.mqtt.response

/** The hub's message on scan/<hash>: a DSK, or the part of one after its first five digits. */
data class DSKResponse(val body: Body) {
    data class Body(val dskSuffix: String)
}
