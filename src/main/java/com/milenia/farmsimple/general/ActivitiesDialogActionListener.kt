/*
 * Routes a choice from the activities list dialog to the matching MainActivity screen, first
 * marking the menu item that opened the dialog as checked; it keeps the item and activity it was
 * built with and calls one show method per action type.
 */
package com.milenia.farmsimple.general

import android.view.MenuItem

import com.milenia.farmsimple.home.ActionType
import com.milenia.farmsimple.home.ActivitiesListDialogFragment

class ActivitiesDialogActionListener(
    private val item: MenuItem,
    private val activity: MainActivity
) : ActivitiesListDialogFragment.OnActionSelectedListener {

    override fun onActionSelected(action: ActionType) {
        // The item is checked before the action is matched, so an action type with no branch below
        // still leaves it checked while no screen is shown.
        item.isChecked = true

        when {
            action == ActionType.Spraying -> activity.showSprayLogsFragment()
            action == ActionType.Planting -> activity.showPlantingsFragment()
            action == ActionType.Spreading -> activity.showSpreadingRecordsFragment()
            action == ActionType.Harvest -> activity.showHarvestsFragment()
            action == ActionType.Maintenance -> activity.showMaintenanceRecordsFragment()
            action == ActionType.Irrigation -> activity.showIrrigationRecordsFragment()
            action == ActionType.SoilTest -> activity.showSoilTestRecordsFragment()
            action == ActionType.Grazing -> activity.showLivestockGrazingFragment()
            action == ActionType.Vet -> activity.showLivestockVetFragment()
        }
    }

}
