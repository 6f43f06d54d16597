/*
 * Orders activity operators by name, ignoring case: both names are lowercased before comparing, so
 * "bob" and "Bob" compare equal.
 */
package com.milenia.farmsimple.models.activities

import com.milenia.farmsimple.models.jobs.ActivityOperator

object OperatorNameComparator: Comparator<ActivityOperator> {
    override fun compare(operator: ActivityOperator, other: ActivityOperator): Int {
        return when{
            operator.name.lowercase() < other.name.lowercase() -> -1
            operator.name.lowercase() > other.name.lowercase() -> 1
            else -> return 0
        }
    }
}
