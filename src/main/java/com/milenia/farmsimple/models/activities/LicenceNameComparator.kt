/*
 * Sorts water licences on tickets by name through Kotlin String comparison, which compares UTF-16
 * code units and returns exactly -1, 1 or 0.
 */
package com.milenia.farmsimple.models.activities

import com.milenia.farmsimple.models.inventory.TicketWaterLicence

/**
 * Orders by name, case-sensitively; "Zone" sorts before "area".
 */
class LicenceNameComparator : Comparator<TicketWaterLicence> {
    override fun compare(a: TicketWaterLicence, b: TicketWaterLicence): Int =
        when {
            a.name < b.name -> -1
            a.name > b.name -> 1
            else -> 0
        }
}
