package com.vq.vesta.mqtt

import com.google.gson.Gson

/** A message from the hub's broker. */
class MqttData(val topic: String, val payload: String) {

    fun <T> convert(type: Class<T>): T = Gson().fromJson(payload, type)
}
