/*
 * Enumerates job priorities from Low to Safety and maps each one to a label, a colour resource and
 * a drawable resource. valueOf(Int) turns a stored ordinal back into a constant.
 */
package com.milenia.farmsimple.models.jobs

import com.milenia.farmsimple.R

@Suppress("LocalVariableName")
enum class JobPriority {

    /**
     * Ordinals run Low 0, Normal 1, High 2 and Safety 3. These are the only integers valueOf
     * accepts.
     */
    Low,
    Normal,
    High,
    Safety;

    companion object {

        /**
         * Returns null for any value outside 0..3.
         */
        fun valueOf(value: Int): JobPriority? {

            for (priority in JobPriority.values()) {

                if (priority.ordinal == value) {

                    return priority
                }
            }

            return null
        }
    }

    fun string(): String {

        return when (this) {
            Low -> "Low"
            Normal -> "Normal"
            High -> "High"
            Safety -> "Safety"
        }
    }

    fun colour(): Int {

        return when (this) {
            Low -> R.color.priority_low
            Normal -> R.color.priority_normal
            High -> R.color.priority_high
            Safety -> R.color.priority_safety
        }
    }

    fun image(): Int {

        return when (this) {
            Low -> R.drawable.ic_low_priority
            Normal -> R.drawable.ic_normal_priority
            High -> R.drawable.ic_high_priority
            Safety -> R.drawable.ic_safety_priority
        }
    }
}
