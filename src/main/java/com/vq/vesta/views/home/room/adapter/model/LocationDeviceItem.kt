/*
 * One dashboard row; data class equality compares the wrapped Device.
 */
package com.vq.vesta.views.home.room.adapter.model

import com.vq.vesta.data.model.Device

data class LocationDeviceItem(val device: Device)
