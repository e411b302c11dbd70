/*
 * Turns a device list into LocationDeviceItem rows, each drawn by DeviceViewHolder, with one
 * canManage flag for all rows. setDevices replaces the whole list, and the holders report switch,
 * button and tap events to the Listener the adapter was built with.
 */
package com.vq.vesta.views.home.room.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vq.vesta.R
import com.vq.vesta.data.model.Device
import com.vq.vesta.data.source.AppRepository
import com.vq.vesta.util.extension.gone
import com.vq.vesta.util.extension.visible
import com.vq.vesta.views.home.room.adapter.model.LocationDeviceItem
import com.vq.vesta.views.home.room.adapter.viewholder.DeviceViewHolder

/** The devices of the hub, a row each. */
class LocationDeviceAdapter(
    private val listener: Listener,
    private val appRepository: AppRepository
) : RecyclerView.Adapter<LocationDeviceAdapter.NewViewHolder>() {

    private val items = mutableListOf<LocationDeviceItem>()
    /**
     * Shared by all rows; setDevices sets it together with the list.
     */
    private var canManage = false

    interface Listener {
        fun onSwitchChanged(device: Device, position: Int, isChecked: Boolean)
        fun onBasicCommandButtonPressed(position: Int, item: Device.Item)
        fun onDeviceClicked(device: Device)
    }

    /**
     * Base of every row holder; a subclass that overrides bindData keeps the tap wiring only by
     * calling super.
     */
    abstract class NewViewHolder(view: View, protected val listener: Listener) : RecyclerView.ViewHolder(view) {

        /** A user who can manage the hub opens a device's screens with a tap on its row. */
        open fun bindData(item: LocationDeviceItem, canManage: Boolean) {
            // A null listener clears the one a recycled row may still hold from an earlier bind.
            itemView.setOnClickListener(if (canManage) View.OnClickListener { listener.onDeviceClicked(item.device) } else null)
            // Needed because setting a null listener leaves the view clickable.
            itemView.isClickable = canManage
        }

        /** The battery level in percent, or nothing when the device has no battery reading. */
        fun setBatteryValue(battery: Device.Item?) {
            val layoutBattery = itemView.findViewById<View>(R.id.layout_battery)
            // The state text "NULL" counts as no reading, the same as a missing item.
            if (battery == null || battery.state == "NULL") {
                layoutBattery.gone()
                return
            }
            layoutBattery.visible()
            // For example, state "85" shows "85%".
            itemView.findViewById<TextView>(R.id.text_battery_value).text = "${battery.state}%"
        }
    }

    fun setDevices(devices: List<Device>, canManage: Boolean) {
        this.canManage = canManage
        items.clear()
        items.addAll(devices.map { LocationDeviceItem(it) })
        // A full rebind, since a canManage change alters every row, not only the devices that
        // changed.
        notifyDataSetChanged()
    }

    /**
     * One view type: every row uses DeviceViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewViewHolder =
        DeviceViewHolder.create(parent, listener, appRepository)

    override fun onBindViewHolder(holder: NewViewHolder, position: Int) {
        holder.bindData(items[position], canManage)
    }

    override fun getItemCount() = items.size
}
