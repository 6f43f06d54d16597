/*
 * Lists leave categories with display labels; stored values are ordinals, so declaration order
 * must not change.
 */
package com.milenia.farmsimple.models.personnel

enum class LeaveType {
    Other,
    PublicHoliday,
    AnnualLeave,
    SickLeave,
    ParentalLeave,
    CarersLeave,
    CompassionateLeave,
    CommunityServiceLeave;

    fun string(): String {
        return when (this) {
            Other -> "Other"
            PublicHoliday -> "Public Holiday"
            AnnualLeave -> "Annual Leave"
            SickLeave -> "Sick Leave"
            ParentalLeave -> "Parental Leave"
            CarersLeave -> "Personal/Carer's Leave"
            CompassionateLeave -> "Compassionate Leave"
            CommunityServiceLeave -> "Community Service Leave"
        }
    }

    companion object {
        /**
         * Maps a stored ordinal back to its category: 3 gives SickLeave, and an out-of-range value
         * such as 8 gives null.
         */
        fun valueOf(value: Int): LeaveType? = LeaveType.values().find { it.ordinal == value }
    }
}
