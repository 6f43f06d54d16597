/*
 * Lists the ways induction lists can be sorted, with a display string for each value and a lookup
 * from a stored ordinal.
 */
package com.milenia.farmsimple.personnel.inductions

enum class InductionsSortType () {

    Operator,
    Induction,
    Completed,
    Created;

    fun string(): String {
        return when (this) {
            Operator -> "Operator"
            Induction -> "Induction"
            Completed -> "Completed"
            Created -> "Created"
        }
    }

    companion object {

        /**
         * Matches by declaration order, so 2 gives Completed and 4 gives null.
         */
        fun valueOf(value: Int): InductionsSortType? = InductionsSortType.values().firstOrNull { it.ordinal == value }
    }

}
