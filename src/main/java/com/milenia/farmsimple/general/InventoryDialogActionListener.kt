/*
 * Routes a choice from the inventory list dialog to the matching MainActivity inventory screen,
 * checking the menu item that opened the dialog before choosing the screen.
 */
package com.milenia.farmsimple.general

import android.view.MenuItem

import com.milenia.farmsimple.home.ActionType
import com.milenia.farmsimple.home.InventoryListDialogFragment

class InventoryDialogActionListener(
    private val item: MenuItem,
    private val activity: MainActivity
) : InventoryListDialogFragment.OnActionSelectedListener {

    override fun onActionSelected(action: ActionType) {
        // Checked before matching, so an action type outside the five inventory branches leaves
        // the item checked and shows nothing.
        item.isChecked = true

        when {
            action == ActionType.Grain -> activity.showGrainInventoryFragment()
            action == ActionType.Chemicals -> activity.showChemicalsInventoryFragment()
            action == ActionType.Fertilisers -> activity.showFertiliserInventoryFragment()
            action == ActionType.Fuel -> activity.showFuelInventoryFragment()
            action == ActionType.Water -> activity.showWaterInventoryFragment()
        }
    }
    
}
