/*
 * Six constants, whose ordinals follow declaration order from Silos at zero.
 */
package com.milenia.farmsimple.inventory.grain

enum class StorageSortType {
    Silos,
    Ingoing,
    Outgoing,
    Transfer,
    Contracts,
    Totals
}
