/*
 * Fuel inventory sort choices; their declaration order fixes each one's ordinal.
 */
package com.milenia.farmsimple.inventory.fuel

enum class FuelInventorySortType {
    FuelTank, Ingoing, Outgoing, Transfer, Totals
}
