/*
 * Hosts the detail screen for one induction: it reads the Induction parcel from its launch intent
 * and, on first creation only, adds an InductionDetailFragment that carries it. onStop calls
 * removeAllFirebaseObservers each time the activity stops.
 */
package com.milenia.farmsimple.personnel.inductions

import android.os.Build
import android.os.Bundle
import android.view.MenuItem

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityInductionDetailBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.personnel.Induction

class InductionDetailActivity : BaseActivity() {

    private lateinit var binding: ActivityInductionDetailBinding
    private var inductionFragment: InductionDetailFragment? = null

    var induction: Induction? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityInductionDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.detailToolbar)
        setActivityTitle("Induction")
        // The typed getParcelableExtra overload exists from Android 13 (TIRAMISU); older versions
        // use the untyped form. Without the extra, induction stays null, and null is what the
        // fragment then receives.
        induction =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(ARG_INDUCTION_ID, Induction::class.java)
            } else {
                intent.getParcelableExtra(ARG_INDUCTION_ID)
            }

        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // After recreation the fragment manager restores the existing fragment, so none is added
        // and inductionFragment stays null. The fragment reads the induction under
        // arg_induction_id, not under ARG_INDUCTION_ID.
        if (savedInstanceState == null) {
            val fragment = InductionDetailFragment()
            val bundle =Bundle().apply {
                putParcelable("arg_induction_id", induction)
            }
            fragment.arguments = bundle
            inductionFragment = fragment
            supportFragmentManager
                .beginTransaction()
                .add(R.id.item_detail_container, fragment)
                .commit()
        }
    }

    override fun onStop() {
        super.onStop()
        removeAllFirebaseObservers()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up finishes this activity, and the item is still passed on to the superclass.
            android.R.id.home -> {
                // This ID represents the Home or Up button.
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Intent extra key for the induction shown by this activity.
         */
        const val ARG_INDUCTION_ID = "induction_id"
    }

}
