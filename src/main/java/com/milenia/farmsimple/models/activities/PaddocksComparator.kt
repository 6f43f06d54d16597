package com.milenia.farmsimple.models.activities

import com.milenia.farmsimple.models.assets.ActivityPaddock

/**
 * Orders a spray log farm's paddocks by name, case-sensitively.
 */
class PaddocksComparator : Comparator<ActivityPaddock> {
    override fun compare(a: ActivityPaddock, b: ActivityPaddock): Int = compareValues(a.name, b.name)
}
