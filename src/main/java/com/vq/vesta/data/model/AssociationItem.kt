package com.vq.vesta.data.model

/** A row of a device's association list: a group's header, or a node in that group. */
data class AssociationItem(val groupId: Int, val nodeId: Int, val isHeader: Boolean, val deviceName: String?)
