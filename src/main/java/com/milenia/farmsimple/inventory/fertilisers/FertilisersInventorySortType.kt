/*
 * Lists four sort choices: fertilisers, or ingoing, outgoing or stocktake tickets.
 */
package com.milenia.farmsimple.inventory.fertilisers

enum class FertilisersInventorySortType {
    Fertilisers,
    Ingoing,
    Outgoing,
    Stocktake
}
