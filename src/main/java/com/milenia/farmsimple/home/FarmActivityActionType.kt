/*
 * Maps each farm activity action to a fixed integer code, and looks up an action by its code,
 * returning null when no entry matches.
 */
package com.milenia.farmsimple.home

enum class FarmActivityActionType constructor(val raw: Int) {
    Job(1),
    SprayLog(2),
    Planting(3),
    Spreading(4),
    Harvest(5),
    Maintenance(6),
    Irrigation(7),
    Grazing(8),
    VetTreatment(9);

    companion object {

        infix fun valueOf(value: Int): FarmActivityActionType? {
            return values().firstOrNull { it.raw == value }
        }
    }
}
