/*
 * Robolectric tests of the association screens reached from a device's row: the list of a device's
 * groups and their nodes, removal of a node, and the add screen with its device and group pickers.
 * Each UI test goes through the app as a user would. It then checks the commands the test's hub
 * recorded, as key and value pairs, and the associations the hub stored. In these cases the value
 * repeats the key's two numbers, then holds 1 for a remove or 0 for an add, the group, and the
 * other node with its endpoint. The last test calls the view model directly to pin those strings.
 */
package com.vq.vesta.views.home.deviceassociation

import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.vq.vesta.AppUnderTest
import com.vq.vesta.R
import com.vq.vesta.data.model.Device
import com.vq.vesta.stubs.StartApp
import com.vq.vesta.util.widget.MyToolbar
import com.vq.vesta.views.home.adddeviceassociation.AddAssociationDeviceFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class DeviceAssociationTest : AppUnderTest() {

    /** From the start: a tap on the device's row, "Device association", then the guide's OK. */
    private fun openAssociations(label: String): FragmentActivity {
        val activity = startApp()
        activity.row(label).performClick()
        shadowOf(latestDialog()).clickOnItem(1)
        activity.screen(DeviceAssociationFragment.TAG)
        clickDialogButton()
        return activity
    }

    /**
     * The checks below match runs of lines such as "Group 1\nController\nPlug\n", so they rely on
     * the screen's texts coming back one per line, in screen order.
     */
    private fun FragmentActivity.associationText() = StartApp.screenText(screen(DeviceAssociationFragment.TAG))

    /**
     * The hub's stored associations as JSON text, compared whole, so the order of groups and nodes
     * matters.
     */
    private fun groupsOf(uid: String) = hub.device(uid)!!["associations"].toString()

    private fun FragmentActivity.openAddScreen(): View {
        screen(DeviceAssociationFragment.TAG).findViewById<MyToolbar>(R.id.toolbar_device_associations)
            .findViewById<View>(R.id.text_toolbar_right_action).performClick()
        return screen(AddAssociationDeviceFragment.TAG)
    }

    @Test
    fun listShowsGroupsWithTheNamesOfTheirNodes() {
        // the hub's controller is a node like any other
        hub.device("multisensor")!!.getAsJsonArray("associations")[0].asJsonObject.getAsJsonArray("nodeIds").add(1)
        val activity = openAssociations("Multisensor")
        // Node 1 is named Controller and listed first in group 1, ahead of the Plug; the wait
        // passes time so the list can fill in.
        waitUntil(passTime = true) { activity.associationText().contains("Group 1\nController\nPlug\nGroup 2\nFront door\n") }
        // Node 42 is in the multisensor's group 2 on the hub, yet no row shows its number.
        assertFalse(activity.associationText().contains("42"))
    }

    @Test
    fun removeTakesTheNodeOutOfTheGroup() {
        val activity = openAssociations("Multisensor")
        waitUntil(passTime = true) { activity.associationText().contains("Plug") }
        val recycler = activity.screen(DeviceAssociationFragment.TAG).findViewById<RecyclerView>(R.id.recycler_view_device_associations)
        (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.text_node)?.text == "Plug" }
            .findViewById<View>(R.id.image_clear).performClick()
        clickDialogButton()
        // Removing the Plug from group 1: 1 for a remove, group 1, then node 2 at endpoint 0.
        waitUntil { hub.commands.lastOrNull() == "association_3_0" to "3_0_1_1_2_0" }
        // A second dialog comes up after the command and is closed next.
        waitUntil { latestDialog().isShowing }
        clickDialogButton()
        waitUntil(passTime = true) { activity.associationText().let { it.contains("Front door") && !it.contains("Plug") } }
        // Group 1 held only the Plug, so the hub no longer lists it; group 2 keeps node 4 of the
        // door and node 42.
        assertEquals("""[{"groupId":2,"nodeIds":[4,42]}]""", groupsOf("multisensor"))
    }

    @Test
    fun addAssociatesTheChosenDeviceInTheChosenGroup() {
        val activity = openAssociations("Plug")
        waitUntil(passTime = true) { activity.associationText().contains("This device has no associations") }
        val add = activity.openAddScreen()
        val devices = add.findViewById<Spinner>(R.id.spinner_device_association)
        val groups = add.findViewById<Spinner>(R.id.spinner_group)
        // the device itself is no candidate; the groups are 1 to the device's count
        val candidates = (0 until devices.adapter.count).map { devices.adapter.getItem(it).toString() }
        assertFalse(candidates.contains("Plug"))
        assertTrue(candidates.contains("Window sensor"))
        assertEquals(listOf(1, 2, 3), (0 until groups.adapter.count).map { groups.adapter.getItem(it) })

        devices.setSelection(candidates.indexOf("Window sensor"))
        // Index 1 of the group list [1, 2, 3] is group 2.
        groups.setSelection(1)
        add.findViewById<View>(R.id.button_add).performClick()
        // An add: 0, group 2, then node 8 of the window sensor at endpoint 0, under the plug's
        // key.
        waitUntil { hub.commands.lastOrNull() == "association_2_0" to "2_0_0_2_8_0" }
        waitUntil { shadowOf(latestDialog()).message.toString() == activity.getString(R.string.device_association_instructions) }
        // Kept so the test can check, after the add screen closes, that the dialog was dismissed.
        val instructions = latestDialog()
        // the add screen closes after its wait, its instructions with it, and the list screen refreshes
        waitUntil(passTime = true) { activity.associationText().contains("Group 2\nWindow sensor\n") }
        assertFalse(instructions.isShowing)
        assertEquals("""[{"groupId":2,"nodeIds":[8]}]""", groupsOf("plug"))
    }

    @Test
    fun turningTheScreenDuringTheWaitAfterAnAddIsNoCrash() {
        val activity = openAssociations("Plug")
        waitUntil(passTime = true) { activity.associationText().contains("This device has no associations") }
        activity.openAddScreen().findViewById<View>(R.id.button_add).performClick()
        waitUntil { shadowOf(latestDialog()).message.toString() == activity.getString(R.string.device_association_instructions) }
        // The activity is recreated while the add screen waits with its instructions, then 20 s of
        // the main looper run; the test passes if nothing throws.
        app.recreate()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
    }

    @Test
    fun addWithNoCandidateDeviceAsksForOne() {
        // Every other device gets status 1, which leaves the multisensor no candidate to pick.
        hub.devices().filter { it["uid"].asString != "multisensor" }.forEach { it.addProperty("status", 1) }
        val activity = openAssociations("Multisensor")
        waitUntil(passTime = true) { activity.associationText().contains("Group 1") }
        activity.openAddScreen().findViewById<View>(R.id.button_add).performClick()
        waitUntil { screenText(activity).contains(activity.getString(R.string.please_select_device_association)) }
        assertTrue(hub.commands.none { it.second.contains("_0_1_") })
    }

    @Test
    fun commandStrings() {
        startApp()
        // Built straight from Koin's instances, outside any screen, so each call's command can be
        // read from the hub's log.
        val viewModel = GlobalContext.get().koin.let { DeviceAssociationViewModel(it.get(), it.get()) }
        val device = { uid: String -> Gson().fromJson(hub.device(uid), Device::class.java) }
        // only the source has multi-channel association: the joining endpoint is 255
        viewModel.removeDeviceAssociation(device("plug"), device("door"), 1)
        waitUntil { hub.commands.lastOrNull() == "association_2_0" to "2_0_1_1_4_255" }
        // a node of no known device is sent as it is, and the hub refuses it
        viewModel.removeDeviceAssociation(device("multisensor"), Device(nodeId = 1, status = 0), 2)
        // The hub refuses this one, so the wait is on the process reaching Final rather than on a
        // command; the log is read after it.
        waitUntil { viewModel.removeDeviceAssociationProcess.value is com.vq.vesta.views.model.ProcessState.Final }
        assertEquals("association_3_0" to "3_0_1_2_null_", hub.commands.last())
        // the GET names the device's node and endpoint
        viewModel.getDevices(device("multisensor"))
        waitUntil { hub.commands.lastOrNull() == "association_3_0" to "3_0_GET" }
    }
}
