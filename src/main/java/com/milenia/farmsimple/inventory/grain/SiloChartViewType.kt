/*
 * Defines the silo chart's two list modes, each with a button label; toggleNextViewType switches
 * between them, and valueOf(Int) finds a mode by ordinal or returns null.
 */
package com.milenia.farmsimple.inventory.grain

enum class SiloChartViewType {
    Tickets,
    Registrations;

    fun buttonText(): String = when(this) {
        Tickets -> "Tickets and Traits"
        Registrations -> "Grower Registrations"
    }

    fun toggleNextViewType(): SiloChartViewType = when (this) {
        Tickets -> Registrations
        Registrations -> Tickets
    }

    companion object {
        fun valueOf(value: Int): SiloChartViewType? = values().find { it.ordinal == value }
    }
}
