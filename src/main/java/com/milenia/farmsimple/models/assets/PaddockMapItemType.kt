/*
 * Lists the kinds of item that can be placed on a paddock map, with a display label and a drawable
 * icon for each. It also looks kinds up from the integer ordinal that items store.
 */
package com.milenia.farmsimple.models.assets

import com.milenia.farmsimple.R

/**
 * PaddockMapItem.type stores these ordinals, so a new kind goes at the end or into a reserved
 * slot; that way stored values keep their meaning.
 */
enum class PaddockMapItemType {
    Marker,
    Obstacle,
    Hazard,
    Rock,
    Tree,
    Stump,
    Irrigation,
    Rfu1,   // Reserved for future use
    Rfu2,   // Reserved for future use
    Rfu3,   // Reserved for future use
    Rfu4;   // Reserved for future use

    companion object {
        private val map = entries.toTypedArray()
        /**
         * Indexes by ordinal and throws for any value outside 0..10. valueOf below returns null
         * instead.
         */
        fun fromInt(type: Int) = map[type]

        fun valueOf(value: Int): PaddockMapItemType? {
            return entries.firstOrNull { it.ordinal == value }
        }
    }

    /**
     * Only the reserved entries reach else and get "Unknown".
     */
    fun string() : String {
        return when (this) {
            Marker -> "Marker"
            Obstacle -> "Obstacle"
            Hazard -> "Hazard"
            Rock -> "Rock"
            Tree -> "Tree"
            Stump -> "Stump"
            Irrigation -> "Irrigation"
            else -> "Unknown"
        }
    }

    /**
     * Marker and the four reserved entries all fall to the marker icon.
     */
    fun icon() : Int {
        return when (this) {
            Obstacle -> R.drawable.ic_map_obstacle
            Hazard -> R.drawable.ic_map_hazard
            Rock -> R.drawable.ic_map_rock
            Tree -> R.drawable.ic_map_tree
            Stump -> R.drawable.ic_map_stump
            Irrigation -> R.drawable.ic_map_irrigation
            else -> R.drawable.ic_map_marker
        }
    }
}
