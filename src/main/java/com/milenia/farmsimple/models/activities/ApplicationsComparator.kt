package com.milenia.farmsimple.models.activities

/**
 * Orders spray applications by date, oldest first.
 */
class ApplicationsComparator : Comparator<SprayApplication> {
    override fun compare(a: SprayApplication, b: SprayApplication): Int = compareValues(a.date, b.date)
}
