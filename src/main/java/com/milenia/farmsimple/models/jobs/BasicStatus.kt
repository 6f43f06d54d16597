/*
 * Four job statuses, each mapped to a display label, a colour resource, a map-marker hue and a
 * drawable. The mappings use when blocks; image() and isCompleted() fall back through else, while
 * the others list every constant, so a new constant must be added to each. The companion turns a
 * stored integer ordinal back into a status, so reordering the constants changes what stored
 * numbers mean.
 */
package com.milenia.farmsimple.models.jobs

import com.milenia.farmsimple.R
import com.google.android.gms.maps.model.BitmapDescriptorFactory

enum class BasicStatus {
    Raised,
    InProgress,
    Completed,
    ChargedOut;

    fun string(): String{
        return when (this){
            Raised -> "Raised"
            InProgress -> "In Progress"
            Completed -> "Completed"
            ChargedOut -> "Charged Out"
        }
    }

    fun colour(): Int{
        return when (this){
            Raised -> R.color.status_raised
            InProgress -> R.color.status_inProgress
            Completed -> R.color.status_completed
            ChargedOut -> R.color.status_chargedOut
        }
    }

    fun hue(): Float{
        return when (this){
            Raised -> BitmapDescriptorFactory.HUE_BLUE
            InProgress -> BitmapDescriptorFactory.HUE_ORANGE
            Completed -> BitmapDescriptorFactory.HUE_GREEN
            ChargedOut -> 212.0f
        }
    }

    fun image(): Int{
        return when (this){
            ChargedOut -> R.drawable.ic_circle_check_filled
            else  -> R.drawable.ic_circle_filled
        }
    }

    /**
     * Completed and ChargedOut both count as finished.
     */
    fun isCompleted(): Boolean{
        return when (this){
            Completed -> true
            ChargedOut -> true
            else  -> false
        }
    }

    companion object {
        /**
         * Cached once, since values() builds a new array on each call.
         */
        private val map = BasicStatus.values()
        /**
         * fromInt indexes the array directly and throws for an ordinal outside 0..3, while valueOf
         * returns null for it instead.
         */
        fun fromInt(type: Int) = map[type]
        fun valueOf(value: Int) = map.filter { it.ordinal == value }.getOrNull(0)
    }
}
