/*
 * Orders water licences by name, ignoring case, so "alpha" sorts before "Zeta" even though plain
 * string order puts "Zeta" first.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import com.milenia.farmsimple.models.assets.WaterLicence

import kotlin.comparisons.compareValues

class WaterLicenceNameComparator<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int = compareValues((a as WaterLicence).name.lowercase(), (b as WaterLicence).name.lowercase())
}
