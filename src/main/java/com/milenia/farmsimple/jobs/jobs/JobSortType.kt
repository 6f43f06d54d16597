/*
 * Lists the ways jobs can be sorted, each with a display name, plus a lookup from a stored
 * integer.
 */
package com.milenia.farmsimple.jobs.jobs

enum class JobSortType {
    Latest, Due, Category, Priority, Status, Creator, Assigned;

    fun string(): String {
        return when (this) {
            Latest -> "Latest"
            Due -> "Due"
            Category -> "Category"
            Priority -> "Priority"
            Status -> "Status"
            Creator -> "Creator"
            Assigned -> "Assigned"
        }
    }

    companion object {
        /**
         * Matches on declaration order, so reordering the constants changes what stored numbers
         * mean. Numbers outside 0 to 6 give null.
         */
        fun valueOf(value: Int): JobSortType? = values().find { it.ordinal == value }
    }
}
