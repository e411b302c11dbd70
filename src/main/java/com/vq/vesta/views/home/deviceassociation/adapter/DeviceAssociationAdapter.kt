package com.vq.vesta.views.home.deviceassociation.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.vq.vesta.R
import com.vq.vesta.data.model.AssociationItem

class DeviceAssociationAdapter(
    private val dataSet: MutableList<AssociationItem>,
    private val onRemoveClick: (AssociationItem) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Index of the row whose remove was requested, or -1 when none is pending. A row inserted
     * before it moves it on by one.
     */
    private var removePosition = -1

    internal enum class RowType {
        HEADER,ROW
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // View types are the RowType ordinals that getItemViewType returns.
        return if (viewType == RowType.HEADER.ordinal) {
            GroupViewHolder.create(parent)
        } else {
            NodeViewHolder.create(parent) {
                // A row being removed or animated has no position; its tap is ignored.
                if (it == RecyclerView.NO_POSITION) return@create
                removePosition = it
                onRemoveClick(dataSet[it])
            }
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        val item = dataSet[position]
        when (holder) {
            is NodeViewHolder -> {
                holder.bindData(item)
            }
            is GroupViewHolder -> {
                holder.bindData(item)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (dataSet[position].isHeader) RowType.HEADER.ordinal else RowType.ROW.ordinal
    }

    override fun getItemCount() = dataSet.size

    class NodeViewHolder(
        private val view: View,
        private val onRemoveClick: (position: Int) -> Unit
    ) : RecyclerView.ViewHolder(view) {
        fun bindData(associationItem: AssociationItem) {
            val deviceName = associationItem.deviceName
            val nodeName = view.findViewById<TextView>(R.id.text_node)
            // A null or empty device name falls back to the node_name string formatted with
            // nodeId.
            nodeName.text  =
                if ((deviceName?.length ?: 0) > 0) deviceName else
                itemView.context.resources.getString(R.string.node_name, associationItem.nodeId)
        }

        companion object {
            fun create(
                parent: ViewGroup,
                onRemoveClick: (position: Int) -> Unit
            ): RecyclerView.ViewHolder {
                val inflater = LayoutInflater.from(parent.context)
                val view = inflater.inflate(R.layout.item_node, parent, false)
                return NodeViewHolder(view, onRemoveClick)
            }
        }

        init {
            view.findViewById<ImageView>(R.id.image_clear).setOnClickListener {
                // Reads the position at click time, so it stays correct after rows shift.
                onRemoveClick(adapterPosition)
            }
        }
    }

    class GroupViewHolder(
        private val view: View
    ) : RecyclerView.ViewHolder(view) {
        fun bindData(associationItem: AssociationItem) {
            val groupName = view.findViewById<TextView>(R.id.text_group)
            groupName.text =
                itemView.context.resources.getString(R.string.group_name, associationItem.groupId)
        }

        companion object {
            fun create(
                parent: ViewGroup
            ): RecyclerView.ViewHolder {
                val inflater = LayoutInflater.from(parent.context)
                val view = inflater.inflate(R.layout.item_group, parent, false)
                return GroupViewHolder(view)
            }
        }
    }

    // Scans until an identical node is met; the item goes right after the last entry of its
    // group that was seen, or at the end if the group wasn't seen.
    fun onDeviceAssociationAdded(associationItem: AssociationItem) {
        var insertPosition = dataSet.size
        var groupExists = false
        var nodeExists = false
        for ((index, item) in dataSet.withIndex()) {
            if(item.groupId == associationItem.groupId) {
                // Each match in the group moves the slot past it. For [H(g1), N(g1,n1)], adding
                // N(g1,n2) passes the header and n1 and inserts at 2, giving [H, n1, n2].
                insertPosition = index + 1
                if(item.isHeader) {
                    groupExists = true
                } else if(item.nodeId == associationItem.nodeId) {
                    nodeExists = true
                    break
                }
            }
        }
        // A header is added only when its group's header wasn't found. An existing header makes
        // the call a no-op.
        if(!groupExists && associationItem.isHeader) {
            dataSet.add(insertPosition, associationItem)
            notifyItemInserted(insertPosition)
            if (removePosition >= insertPosition) removePosition++
        }
        // A node is dropped if an identical group and node pair is already listed.
        if(!nodeExists && !associationItem.isHeader) {
            dataSet.add(insertPosition, associationItem)
            notifyItemInserted(insertPosition)
            if (removePosition >= insertPosition) removePosition++
        }
    }

    /**
     * Removes the row whose remove icon was last clicked, then clears the mark. Call it only after
     * such a click, since -1 means nothing is pending.
     */
    fun onDeviceAssociationRemoved() {
        dataSet.removeAt(removePosition)
        notifyItemRemoved(removePosition)
        removePosition = -1
    }
}
