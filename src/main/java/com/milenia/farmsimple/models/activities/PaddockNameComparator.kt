/*
 * Orders activity paddocks by name; the comparison is case-sensitive, so uppercase letters sort
 * before lowercase.
 */
package com.milenia.farmsimple.models.activities

import com.milenia.farmsimple.models.assets.ActivityPaddock

class PaddockNameComparator : Comparator<ActivityPaddock> {
    override fun compare(a: ActivityPaddock, b: ActivityPaddock): Int =
        when {
            a.name < b.name -> -1
            a.name > b.name -> 1
            else -> 0
        }
}
