/*
 * Four categories by which water inventory entries can be sorted.
 */
package com.milenia.farmsimple.inventory.water

enum class WaterInventorySortType {
    WaterStorages,
    Ingoing,
    Outgoing,
    Transfer
}
