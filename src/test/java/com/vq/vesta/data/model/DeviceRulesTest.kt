/*
 * Checks two rules on device data directly, with no screen involved. A DSK string splits into its
 * first five characters and the rest. A device list is told apart as a master controller's network
 * or as one joined in learn mode, going by its "Controller" entries and their node ids.
 */
package com.vq.vesta.data.model

import com.vq.vesta.util.extension.get5FirstDSKNumber
import com.vq.vesta.util.extension.getPartialDSKNumber
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceRulesTest {

    @Test
    fun dskSplitsAfterItsFirstFiveDigits() {
        val dsk = "24680-13579-11223-44556-07788-99001-22334-55667"
        assertEquals("24680", dsk.get5FirstDSKNumber())
        assertEquals("-13579-11223-44556-07788-99001-22334-55667", dsk.getPartialDSKNumber())
        // The dash stays on the rest, so joining the two parts gives back the whole DSK.
        assertEquals(dsk, dsk.get5FirstDSKNumber() + dsk.getPartialDSKNumber())
    }

    @Test
    fun controllerDetection() {
        val master = Device(netId = "Controller", nodeId = 1)
        val joined = Device(netId = "Controller", nodeId = 7)
        val plug = Device(netId = "zw-2", nodeId = 2)
        assertTrue(Device.isMasterController(listOf(master, plug)))
        assertFalse(Device.isMasterController(listOf(master)))
        assertFalse(Device.isMasterController(listOf(plug)))
        assertTrue(Device.isLearnModeController(listOf(joined)))
        assertFalse(Device.isLearnModeController(listOf(master, plug)))
        assertFalse(Device.isLearnModeController(listOf(plug)))
    }
}
