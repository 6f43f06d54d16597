/*
 * Routes a choice from the jobs list dialog to the MainActivity screen for jobs, equipment
 * inspections, pump readings or purchase orders, checking the originating menu item first.
 */
package com.milenia.farmsimple.general

import android.view.MenuItem

import com.milenia.farmsimple.home.ActionType
import com.milenia.farmsimple.home.JobsListDialogFragment

class JobsDialogActionListener(
    private val item: MenuItem,
    private val activity: MainActivity
) : JobsListDialogFragment.OnActionSelectedListener {

    override fun onActionSelected(action: ActionType) {
        // Any other action type leaves the item checked and opens nothing, as the when below has
        // no else branch.
        item.isChecked = true

        when {
            action == ActionType.Jobs -> activity.showJobsFragment()
            action == ActionType.EquipmentInspection -> activity.showEquipmentInspectionFragment()
            action == ActionType.PumpReading -> activity.showPumpReadingFragment()
            action == ActionType.PurchaseOrders -> activity.showPurchaseOrdersFragment()
        }
    }
    
}
