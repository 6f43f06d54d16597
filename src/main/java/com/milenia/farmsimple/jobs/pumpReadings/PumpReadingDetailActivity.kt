package com.milenia.farmsimple.jobs.pumpReadings

import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityPumpReadingDetailBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.jobs.PumpReading

/**
 * An activity representing a single PumpReading detail screen.
 */
class PumpReadingDetailActivity : BaseActivity() {

    private var pumpReading: PumpReading? = null
    /**
     * Set only when this activity adds the fragment itself; after a recreation it stays null even
     * though the fragment is back in its container.
     */
    private var pumpReadingFragment: PumpReadingDetailFragment? = null
    private lateinit var binding: ActivityPumpReadingDetailBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.binding = ActivityPumpReadingDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.detailToolbar)

        setActivityTitle("Pump Reading")

        // API 33 added the typed getParcelableExtra and deprecated the untyped one, so both are
        // needed. If the extra is missing, pumpReading stays null and null is put into the
        // fragment arguments.
        this.pumpReading = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                            { intent.getParcelableExtra(ARG_PUMP_READING_ID, PumpReading::class.java) }
                            else
                            { intent.getParcelableExtra(ARG_PUMP_READING_ID) }

        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            val arguments = Bundle()
            val fragment = PumpReadingDetailFragment()

            // The reading is passed on under the same key it arrived under in the intent.
            arguments.putParcelable(ARG_PUMP_READING_ID, pumpReading)

            fragment.arguments = arguments

            pumpReadingFragment = fragment
            supportFragmentManager.beginTransaction()
                    .add(R.id.item_detail_container, pumpReadingFragment!!)
                    .commit()
        }
    }

    override fun onStop() {
        super.onStop()

        // This runs on every stop, not only when finishing, so it also runs when another screen
        // covers this one.
        removeAllFirebaseObservers()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // After finish() the call still falls through, so the result comes from the superclass.
        if (item.itemId == android.R.id.home) {
            // This ID represents the Home or Up button.
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * The fragment argument representing the item ID that this fragment
         * represents.
         */
        const val ARG_PUMP_READING_ID = "pump_reading_id"
    }
}
