/*
 * Orders fuel tanks by name, ignoring case: for "b" and "A", "b" > "a", so it returns 1.
 */
package com.milenia.farmsimple.inventory.fuel

import com.milenia.farmsimple.models.assets.FuelTank

internal val FuelTankNameComparator = { fuelTank1: FuelTank, fuelTank2: FuelTank ->
    val first = fuelTank1.name.lowercase()
    val second = fuelTank2.name.lowercase()
    if (first > second) 1 else (if (first < second) -1 else 0)
}
