/*
 * Forwards a click on a contract detail view to the fragment's static handleClick, along with the
 * progress title, amount and percentage text views and the progress bar this listener was built
 * with.
 */
package com.milenia.farmsimple.inventory.grain

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

internal class ContractDetailClickListener(
    private val fragment: ContractDetailFragment,
    private val progressTitleTextView: TextView,
    private val progressAmountTextView: TextView,
    private val progressPercentageTextView: TextView,
    private val progressBar: ProgressBar
) :
    View.OnClickListener {
    override fun onClick(v: View) {
        ContractDetailFragment.handleClick(
            fragment,
            progressTitleTextView,
            progressAmountTextView,
            progressPercentageTextView,
            progressBar,
            v
        )
    }
}
