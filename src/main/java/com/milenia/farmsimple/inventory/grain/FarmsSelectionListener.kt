/*
 * After farms are chosen, shows the contract's farm names from the fragment's farm list; the
 * fragment's contract must be non-null.
 */
package com.milenia.farmsimple.inventory.grain

import android.widget.TextView

internal class FarmsSelectionListener(
    private val permissionsText: TextView,
    private val fragment: ContractDetailFragment
) : SelectAssignedFarmsFragment.OnFragmentInteractionListener {
    override fun onFarmsSelected() {
        permissionsText.text = fragment.contract!!.getFarmNames(fragment.farms)
    }
}
