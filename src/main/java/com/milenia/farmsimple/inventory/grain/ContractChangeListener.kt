/*
 * Reacts to a contract picked in the dialog by writing its id to the fragment's ticket and
 * refreshing the shown contract.
 */
package com.milenia.farmsimple.inventory.grain

internal class ContractChangeListener(private val fragment: ContractDetailFragment) :
    SelectContractDialogFragment.OnContractChangedListener {
    override fun onContractChanged(contractId: String) {
        fragment.ticket!!.update(hashMapOf<String, Any>("contractId" to contractId))
        val contract = fragment.ticket!!.getContract(fragment.contracts)
        // If no loaded contract matches, the old contract stays shown.
        if (contract != null) {
            fragment.contract = contract
            fragment.setupContractDetails(fragment.binding.root)
        }
    }
}
