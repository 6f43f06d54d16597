/*
 * Maps each user permission level to a stored integer code, a display label, a colour resource and
 * an icon resource. Stored codes are turned back into levels by valueOf(Int), which returns null
 * for a code that no constant carries.
 */
package com.milenia.farmsimple.models.assets

import com.milenia.farmsimple.R

enum class FsUserPermissions(val raw: Int) {
    Advisor(85),
    User(90),
    Contractor(102),
    Admin(165),
    Owner(170);

    fun string(): String {
        return when (this) {
            Advisor -> "Advisor"
            User -> "Standard User"
            Contractor -> "Contractor"
            Admin -> "Administrator"
            Owner -> "Owner"
        }
    }

    /**
     * The icon flag affects only Owner: true, the default, gives black for drawing an icon, and
     * false gives the owner colour. Every other level returns the same colour either way.
     */
    fun colour(icon: Boolean = true): Int {
        return when (this) {
            Advisor -> R.color.user_advisor
            User -> R.color.user_standard
            Contractor -> R.color.user_contractor
            Admin -> R.color.user_admin
            Owner -> {
                if (icon) {
                    R.color.colourFsBlack
                } else {
                    R.color.user_owner
                }
            }
        }
    }

    fun icon(): Int {
        return when (this) {
            // Only User gets the outline icon; every other level shares the filled one.
            User -> R.drawable.ic_users
            else -> R.drawable.ic_users_filled
        }
    }

    fun adminPermissions(): Boolean {
        return this == Admin || this == Owner
    }

    companion object {
        /**
         * Matches on raw, not on ordinal: 102 gives Contractor, and 100 gives null.
         */
        fun valueOf(value: Int): FsUserPermissions? = FsUserPermissions.values().find { it.raw == value }
    }
}
