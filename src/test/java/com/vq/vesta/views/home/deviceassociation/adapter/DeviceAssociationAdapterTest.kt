package com.vq.vesta.views.home.deviceassociation.adapter

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vq.vesta.AppUnderTest
import com.vq.vesta.R
import com.vq.vesta.data.model.AssociationItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class DeviceAssociationAdapterTest : AppUnderTest() {

    private fun header(group: Int) = AssociationItem(group, -1, true, "")
    private fun node(group: Int, node: Int) = AssociationItem(group, node, false, "n$node")

    @Test
    fun addedAndRemovedRowsKeepTheirGroups() {
        val items = mutableListOf(header(1), node(1, 1), header(2), node(2, 5))
        val removed = mutableListOf<AssociationItem>()
        val adapter = DeviceAssociationAdapter(items) { removed.add(it) }

        adapter.onDeviceAssociationAdded(node(1, 2))
        assertEquals(listOf(header(1), node(1, 1), node(1, 2), header(2), node(2, 5)), items)
        // a node already listed under its header is not added twice
        adapter.onDeviceAssociationAdded(node(1, 1))
        assertEquals(5, items.size)
        // an existing header is not added twice
        adapter.onDeviceAssociationAdded(header(2))
        assertEquals(5, items.size)
        // a new group goes to the end
        adapter.onDeviceAssociationAdded(header(3))
        assertEquals(header(3), items.last())

        // the row whose remove control was clicked is the one removed
        val context = RuntimeEnvironment.getApplication()
        val clear = RecyclerView(context).run {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
            measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1000, 2000)
            findViewHolderForAdapterPosition(4)!!.itemView.findViewById<View>(R.id.image_clear)
        }
        clear.performClick()
        assertEquals(listOf(node(2, 5)), removed)
        adapter.onDeviceAssociationRemoved()
        assertEquals(listOf(header(1), node(1, 1), node(1, 2), header(2), header(3)), items)
        // a tap on the row while it is being removed is ignored
        clear.performClick()
        assertEquals(1, removed.size)
    }
}
