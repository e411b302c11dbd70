package com.vq.vesta.data.source.local

/**
 * The schedule by which the device settings screen polls for a configuration value: first the
 * waits before each repeated get command, then the waits before each read of the devices.
 */
class DeviceLocalDataSource {

    val delayGetConfigurationDevice: List<Long> = listOf(1000, 2000)

    val delayGetDevices: List<Long> = listOf(2000, 3000, 5000)
}
