/*
 * The user that users/me returns; each permission check is false when the permission list is null
 * or lacks that name.
 */
package com.vq.vesta.data.model

data class User(val id: String? = null, val name: String? = null, val permissions: List<String>? = null) {

    fun canManageHub() = permissions?.contains(PERMISSION_MANAGE_HUB) == true

    fun canManageAutoArming() = permissions?.contains(PERMISSION_MANAGE_AUTO_ARMING) == true

    companion object {
        const val PERMISSION_MANAGE_HUB = "manage_hub"
        const val PERMISSION_MANAGE_AUTO_ARMING = "manage_auto_arming"
    }
}
