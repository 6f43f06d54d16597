package com.milenia.farmsimple.models.activities

/**
 * Orders spray log nozzles by name, case-sensitively.
 */
class NozzlesComparator : Comparator<SprayLogNozzle> {
    override fun compare(a: SprayLogNozzle, b: SprayLogNozzle): Int = compareValues(a.name, b.name)
}
