/*
 * Five values: Chemicals, plus one matching each of the four TicketType values.
 */
package com.milenia.farmsimple.inventory.chemicals

enum class ChemicalsInventorySortType {
    Chemicals,
    Ingoing,
    Outgoing,
    Stocktake,
    Transfer
}
